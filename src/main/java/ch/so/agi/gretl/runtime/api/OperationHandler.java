package ch.so.agi.gretl.runtime.api;

/** Runs one operation. */
public interface OperationHandler<Q, R> {
    R execute(Q request, OperationContext context);
}
