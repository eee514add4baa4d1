package ch.so.agi.gretl.runtime.api;

import java.util.List;
import java.util.function.Supplier;

/** Describes one operation: its names, request and result types, builder, handler and fields. */
public record OperationType<Q, R>(String id, String symbol, String description,
        Class<Q> requestType, Class<R> resultType,
        Supplier<? extends ConfigBuilder<Q>> builder, Supplier<? extends OperationHandler<Q, R>> handler,
        List<InputField<Q, ?>> inputs, List<OutputField<R, ?>> outputs, String example) {
}
