package ch.so.agi.gretl.runtime.api;

import java.util.function.Function;

/** One value the runtime reads from an operation's result. */
public record OutputField<T, R>(String name, String type, String description, boolean sensitive,
        Function<T, R> getter) {
}
