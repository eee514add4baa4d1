package ch.so.agi.gretl.runtime.api;

/** An exception that tells the runtime a diagnostic code. */
public interface DiagnosticCarrier {
    DiagnosticInfo diagnostic();
}
