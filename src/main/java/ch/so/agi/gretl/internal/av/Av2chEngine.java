package ch.so.agi.gretl.internal.av;

import java.nio.file.Path;
import java.util.List;

/** Converts AV ITF files with the av2ch converter. */
public final class Av2chEngine {
    public record Av2chRequest(List<Path> inputFiles, Path outputDirectory, String modeldir,
            String language, boolean zip) {
    }

    public void convert(Av2chRequest request) throws Exception {
        throw new UnsupportedOperationException("not yet written");
    }
}
