package ch.so.agi.gretl.runtime.api;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

/** The diagnostic of a failed operation. */
public record DiagnosticInfo(String code, Optional<String> field, Optional<String> hint,
        List<String> details, Optional<Path> report) {
}
