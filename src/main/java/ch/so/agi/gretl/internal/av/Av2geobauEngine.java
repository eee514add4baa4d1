package ch.so.agi.gretl.internal.av;

import java.nio.file.Path;
import java.util.List;

/** Converts AV ITF files to DXF with the av2geobau converter. */
public final class Av2geobauEngine {
    public record Av2geobauRequest(List<Path> itfFiles, Path dxfDirectory, String modeldir,
            Path logFile, String proxy, Integer proxyPort, boolean zip) {
    }

    public void convert(Av2geobauRequest request) throws Exception {
        throw new UnsupportedOperationException("not yet written");
    }
}
