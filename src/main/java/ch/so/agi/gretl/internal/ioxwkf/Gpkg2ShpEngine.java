package ch.so.agi.gretl.internal.ioxwkf;

import java.nio.file.Path;

/** Writes one Shapefile per feature table of a GeoPackage. */
public final class Gpkg2ShpEngine {
    public record Gpkg2ShpRequest(Path dataFile, Path outputDir) {
    }

    public void convert(Gpkg2ShpRequest request) throws Exception {
        throw new UnsupportedOperationException("not yet written");
    }
}
