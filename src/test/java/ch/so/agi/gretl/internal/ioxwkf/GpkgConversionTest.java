/*
 * Builds a GeoPackage with two feature tables and one table without geometry. It then runs
 * Gpkg2Shp and Gpkg2Dxf on it through TestRuntime and inspects the files written for each table.
 * Each conversion must report its output directory in the "directory" output and create files only
 * for the tables with geometry. Attribute values and coordinates must be kept. A missing input
 * file must fail with the operation symbol in upper case as the code.
 */
package ch.so.agi.gretl.internal.ioxwkf;

import ch.interlis.iom.IomObject;
import ch.interlis.iom_j.Iom_jObject;
import ch.interlis.iox.IoxEvent;
import ch.interlis.iox_j.EndBasketEvent;
import ch.interlis.iox_j.EndTransferEvent;
import ch.interlis.iox_j.ObjectEvent;
import ch.interlis.iox_j.StartBasketEvent;
import ch.interlis.iox_j.StartTransferEvent;
import ch.interlis.iox_j.jts.Jts2iox;
import ch.interlis.ioxwkf.gpkg.GeoPackageWriter;
import ch.so.agi.gretl.TestRuntime;
import ch.so.agi.gretl.internal.InterlisTaskException;
import ch.so.agi.gretl.internal.shapefile.ShapeReader;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.locationtech.jts.io.WKTReader;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class GpkgConversionTest {
    @TempDir
    Path dir;

    /** pts (a point), areas (a polygon with a hole) and the non-spatial info. */
    private Path gpkg() throws Exception {
        Path file = dir.resolve("in.gpkg");
        // Each call opens its own writer on the same file and adds one table.
        table(file, "pts", "POINT (2600000.5 1200000)");
        table(file, "areas", "POLYGON ((0 0, 9 0, 9 9, 0 9, 0 0), (2 2, 2 4, 4 4, 4 2, 2 2))");
        table(file, "info", null);
        return file;
    }

    private static void table(Path file, String name, String wkt) throws Exception {
        GeoPackageWriter writer = new GeoPackageWriter(file.toFile(), name);
        IomObject object = new Iom_jObject(name, "1");
        object.setattrvalue("name", "n");
        // Without a WKT the table gets only the name attribute and no geometry column, which makes
        // info non-spatial.
        writer.setAttributes(wkt == null ? new String[] {"name"} : new String[] {"name", "geom"});
        if (wkt != null) {
            writer.setGeometryAttribute("geom");
            writer.setSrsId(2056);
            object.addattrobj("geom", Jts2iox.toIox(new WKTReader().read(wkt)));
        }
        // The single object is wrapped in one transfer and one basket, named after the table.
        writer.write(new StartTransferEvent());
        writer.write(new StartBasketEvent(name, "b"));
        writer.write(new ObjectEvent(object));
        writer.write(new EndBasketEvent());
        writer.write(new EndTransferEvent());
        writer.close();
    }

    private Path run(String symbol, Path data) {
        // A subdirectory named after the symbol that does not exist yet, so each operation writes
        // to its own place and must create the directory itself.
        Path out = dir.resolve(symbol + "/new");
        assertEquals(out, new TestRuntime().run(symbol, Map.of("dataFile", data, "outputDir", out)).get("directory"));
        return out;
    }

    @Test
    void writesOneShapefilePerFeatureTable() throws Exception {
        Path out = run("Gpkg2Shp", gpkg());
        for (String part : new String[] {"areas.shp", "areas.shx", "areas.dbf", "areas.cpg", "pts.shp"}) {
            assertTrue(Files.exists(out.resolve(part)), part);
        }
        assertFalse(Files.exists(out.resolve("info.shp")));
        ShapeReader reader = new ShapeReader(out.resolve("pts.shp").toFile(), null);
        IoxEvent event;
        // Skips the transfer and basket start events up to the first object.
        while (!((event = reader.read()) instanceof ObjectEvent)) {
        }
        reader.close();
        IomObject point = ((ObjectEvent) event).getIomObject();
        assertEquals("n", point.getattrvalue("name"));
        // The x coordinate must come back unchanged, half unit included; the shapefile names its
        // geometry attribute geometry, not geom.
        assertEquals(2600000.5, Double.parseDouble(point.getattrobj("geometry", 0).getattrvalue("C1")));
    }

    @Test
    void writesOneDxfPerFeatureTable() throws Exception {
        Path out = run("Gpkg2Dxf", gpkg());
        assertTrue(Files.readString(out.resolve("pts.dxf"))
                .contains("0\nPOINT\n8\npts\n10\n2600000.5\n20\n1200000.0\n"));
        String areas = Files.readString(out.resolve("areas.dxf"));
        // With limit -1 trailing empty parts are kept, so the part count minus one counts matches:
        // two polylines on the areas layer, one for the outer ring and one for the hole.
        assertEquals(2, areas.split("\nPOLYLINE\n8\nareas\n", -1).length - 1);
        // Group 70 with value 1 marks a closed polyline, and both rings must be closed.
        assertEquals(2, areas.split("\n70\n1\n", -1).length - 1);
        // Eight vertices for two rings make four each, so the repeated closing point of each
        // five-point WKT ring is not written.
        assertEquals(8, areas.split("\nVERTEX\n", -1).length - 1);
        assertTrue(areas.endsWith("0\nENDSEC\n0\nEOF\n"));
        assertFalse(Files.exists(out.resolve("info.dxf")));
    }

    @Test
    void missingGeoPackageFailsWithCode() {
        for (String symbol : new String[] {"Gpkg2Shp", "Gpkg2Dxf"}) {
            InterlisTaskException e = assertThrows(InterlisTaskException.class, () -> run(symbol, dir.resolve("no.gpkg")));
            // The expected code is the upper-cased symbol, e.g. GPKG2SHP.
            assertEquals(symbol.toUpperCase(), e.code());
        }
    }
}
