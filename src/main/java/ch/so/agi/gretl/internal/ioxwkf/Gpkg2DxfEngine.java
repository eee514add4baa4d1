/*
 * Converts every feature table of a GeoPackage into its own DXF file named after the table,
 * written as UTF-8 lines of group codes and values. featureTables fails on a missing file before
 * the output directory is created. For each record the first attribute holding a structured value
 * is taken as its geometry. That geometry is turned into JTS and written by entities, which
 * recurses into multi-geometries and collections.
 */
package ch.so.agi.gretl.internal.ioxwkf;

import ch.interlis.iom.IomObject;
import ch.interlis.iox.IoxEvent;
import ch.interlis.iox_j.EndTransferEvent;
import ch.interlis.iox_j.ObjectEvent;
import ch.interlis.iox_j.jts.Iox2jts;
import ch.interlis.ioxwkf.gpkg.GeoPackageReader;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.Polygon;

import java.io.IOException;
import java.io.Writer;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

/**
 * Writes one DXF file per feature table of a GeoPackage: an ASCII DXF (R12 entities) with the table
 * name as layer, points as POINT, lines and polygon rings as POLYLINE (rings closed), each part of a
 * multi-geometry as its own entity.
 */
public final class Gpkg2DxfEngine {
    public record Gpkg2DxfRequest(Path dataFile, Path outputDir) {
    }

    public void convert(Gpkg2DxfRequest request) throws Exception {
        var tables = Gpkg2ShpEngine.featureTables(request.dataFile());
        Files.createDirectories(request.outputDir());
        for (String table : tables) {
            GeoPackageReader reader = new GeoPackageReader(request.dataFile().toFile(), table);
            try (Writer out = Files.newBufferedWriter(request.outputDir().resolve(table + ".dxf"), StandardCharsets.UTF_8)) {
                // The header declares AC1009, the R12 version tag, then opens the ENTITIES section
                // that the loop fills and the write after it closes.
                write(out, 0, "SECTION", 2, "HEADER", 9, "$ACADVER", 1, "AC1009", 0, "ENDSEC",
                        0, "SECTION", 2, "ENTITIES");
                IoxEvent event;
                while (!((event = reader.read()) instanceof EndTransferEvent)) {
                    if (event instanceof ObjectEvent objectEvent) {
                        // A record with no structured attribute gives null and is skipped, so it
                        // leaves no entity.
                        IomObject geometry = geometry(objectEvent.getIomObject());
                        if (geometry != null) {
                            entities(out, table, Iox2jts.toJts(geometry));
                        }
                    }
                }
                write(out, 0, "ENDSEC", 0, "EOF");
            } finally {
                reader.close();
            }
        }
    }

    private static IomObject geometry(IomObject object) {
        for (int i = 0; i < object.getattrcount(); i++) {
            IomObject value = object.getattrobj(object.getattrname(i), 0);
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    private static void entities(Writer out, String layer, Geometry geometry) throws IOException {
        if (geometry instanceof Point point) {
            Coordinate c = point.getCoordinate();
            // A point without Z gets elevation 0 in group 30.
            write(out, 0, "POINT", 8, layer, 10, number(c.x), 20, number(c.y), 30, number(Double.isNaN(c.z) ? 0 : c.z));
        } else if (geometry instanceof LineString line) {
            polyline(out, layer, line.getCoordinates(), false);
        } else if (geometry instanceof Polygon polygon) {
            polyline(out, layer, ring(polygon.getExteriorRing()), true);
            for (int i = 0; i < polygon.getNumInteriorRing(); i++) {
                polyline(out, layer, ring(polygon.getInteriorRingN(i)), true);
            }
        } else {
            // Anything that is not a point, line or polygon is treated as a collection, and each
            // member is written in turn.
            for (int i = 0; i < geometry.getNumGeometries(); i++) {
                entities(out, layer, geometry.getGeometryN(i));
            }
        }
    }

    /** The ring's vertices without the closing one, which the closed flag stands for. */
    private static Coordinate[] ring(LineString ring) {
        Coordinate[] coords = ring.getCoordinates();
        // A closed square has five coordinates with the last equal to the first; four are kept,
        // and group 70 = 1 closes the shape.
        return Arrays.copyOf(coords, coords.length - 1);
    }

    private static void polyline(Writer out, String layer, Coordinate[] coords, boolean closed) throws IOException {
        // Group 66 = 1 announces that VERTEX entities follow until SEQEND; the 10/20/30 values are
        // a zero base point, and vertices carry only X and Y.
        write(out, 0, "POLYLINE", 8, layer, 66, "1", 10, "0.0", 20, "0.0", 30, "0.0", 70, closed ? "1" : "0");
        for (Coordinate c : coords) {
            write(out, 0, "VERTEX", 8, layer, 10, number(c.x), 20, number(c.y));
        }
        write(out, 0, "SEQEND", 8, layer);
    }

    private static String number(double value) {
        // toPlainString avoids exponent notation: 1.0E7 is written as 10000000.
        return BigDecimal.valueOf(value).toPlainString();
    }

    /** Pairs of group code and value, each on its own line. */
    private static void write(Writer out, Object... pairs) throws IOException {
        for (Object item : pairs) {
            // Each item is printed by toString, so the group code 10 becomes the line "10".
            out.write(item + "\n");
        }
    }
}
