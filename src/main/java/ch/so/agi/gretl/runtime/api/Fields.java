/*
 * Static factory for OutputField descriptors; the private constructor keeps the class from being
 * instantiated.
 */
package ch.so.agi.gretl.runtime.api;

import java.util.function.Function;

/** Factory methods for field descriptors. */
public final class Fields {
    private Fields() {
    }

    /**
     * The arguments go into the record in the same order.
     */
    public static <T, R> OutputField<T, R> output(String name, String type, String description,
            boolean sensitive, Function<T, R> getter) {
        return new OutputField<>(name, type, description, sensitive, getter);
    }
}
