/*
 * Exception that carries a code, a phase and an optional report path next to its message and
 * cause, and hands the code and report to callers as a DiagnosticInfo through the
 * DiagnosticCarrier interface.
 */
package ch.so.agi.gretl.internal;

import ch.so.agi.gretl.runtime.api.DiagnosticCarrier;
import ch.so.agi.gretl.runtime.api.DiagnosticInfo;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

public final class InterlisTaskException extends RuntimeException implements DiagnosticCarrier {
    private final String code;
    private final String phase;
    private final Optional<Path> report;

    public InterlisTaskException(
            String code,
            String message,
            String phase,
            Optional<Path> report,
            Throwable cause) {
        super(message, cause);
        this.code = code;
        this.phase = phase;
        // A null report becomes an empty Optional, so report() and diagnostic() never return null
        // for it.
        this.report = report == null ? Optional.empty() : report;
    }

    @Override
    public DiagnosticInfo diagnostic() {
        // The code and the report go into the diagnostic. Message and phase stay on the exception
        // itself.
        return new DiagnosticInfo(
                code,
                Optional.empty(),
                Optional.empty(),
                List.of(),
                report);
    }

    public String code() {
        return code;
    }

    public String phase() {
        return phase;
    }

    public Optional<Path> report() {
        return report;
    }
}
