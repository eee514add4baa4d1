package ch.so.agi.gretl.internal.ioxwkf;

import java.nio.file.Path;

/** Writes one DXF file per feature table of a GeoPackage. */
public final class Gpkg2DxfEngine {
    public record Gpkg2DxfRequest(Path dataFile, Path outputDir) {
    }

    public void convert(Gpkg2DxfRequest request) throws Exception {
        throw new UnsupportedOperationException("not yet written");
    }
}
