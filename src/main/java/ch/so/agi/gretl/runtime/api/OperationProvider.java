package ch.so.agi.gretl.runtime.api;

import java.util.Collection;

/** Hands the runtime the operations of one plug-in; found through {@link java.util.ServiceLoader}. */
public interface OperationProvider {
    Collection<OperationType<?, ?>> operations();
}
