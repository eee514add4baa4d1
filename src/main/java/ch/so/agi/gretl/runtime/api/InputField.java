package ch.so.agi.gretl.runtime.api;

import java.util.List;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Function;

/** One configurable input: the runtime converts the configured value and hands it to the setter. */
public record InputField<T, R>(String name, String type, String description, boolean required,
        Optional<R> defaultValue, List<String> aliases, String example,
        Function<Object, R> converter, BiConsumer<ConfigBuilder<T>, R> setter) {
}
