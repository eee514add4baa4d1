/*
 * Round-trip tests for ShapeWriter and ShapeReader. Each test writes IomObjects through the write
 * helper: start-transfer, one object event per object, end-transfer, then close. It reads them
 * back through the read helper, which collects object events until end-transfer and closes the
 * reader even when reading throws. The cases cover point, multipoint, line and polygon shapes,
 * text encoding taken from a .cpg file, from an explicit name or from neither, and files cut
 * short.
 */
package ch.so.agi.gretl.internal.shapefile;

import ch.interlis.iom.IomObject;
import ch.interlis.iom_j.Iom_jObject;
import ch.interlis.iox.IoxEvent;
import ch.interlis.iox.IoxException;
import ch.interlis.iox.IoxReader;
import ch.interlis.iox_j.EndTransferEvent;
import ch.interlis.iox_j.ObjectEvent;
import ch.interlis.iox_j.StartTransferEvent;
import ch.interlis.iox_j.jts.Iox2jts;
import ch.interlis.iox_j.jts.Jts2iox;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.io.WKTReader;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class ShapeFileTest {
    @TempDir
    Path dir;

    @Test
    void roundTripOfEachShapeType() throws Exception {
        // Each row is written to its own file, k0 to k3. A null entry gives an object without a
        // geometry attribute, so row 0 holds one point object and one object with no geometry.
        String[][] kinds = {
                {"POINT (2600000.5 1200000.25)", null},
                {"MULTIPOINT ((1 2), (3 4))"},
                {"LINESTRING (0 0, 1 1, 2 0)", "MULTILINESTRING ((0 0, 1 1), (5 5, 6 6))"},
                // rings given in the wrong orientation; a multipolygon with an island in a hole
                {"POLYGON ((0 0, 0 10, 10 10, 10 0, 0 0), (2 2, 2 4, 4 4, 4 2, 2 2))",
                        "MULTIPOLYGON (((0 0, 10 0, 10 10, 0 10, 0 0), (2 2, 2 8, 8 8, 8 2, 2 2)),"
                                + " ((4 4, 6 4, 6 6, 4 6, 4 4)))"}};
        for (int k = 0; k < kinds.length; k++) {
            String[] kind = kinds[k];
            File shp = dir.resolve("k" + k + ".shp").toFile();
            List<IomObject> objects = new ArrayList<>();
            for (String wkt : kind) {
                IomObject object = new Iom_jObject("In", "x");
                // The ü makes the round trip check a non-ASCII character under the default
                // encoding.
                object.setattrvalue("name", "Zürich " + wkt);
                // The name has 16 characters but is read back as a_long_att, its first 10, the
                // field-name length a dBase table holds.
                object.setattrvalue("a_long_attribute", "1");
                if (wkt != null) {
                    // Written under geom, the geometry is read back under the attribute name
                    // geometry.
                    object.addattrobj("geom", Jts2iox.toIox(new WKTReader().read(wkt)));
                }
                objects.add(object);
            }
            write(shp, null, objects);
            List<IomObject> read = read(shp, null);
            assertEquals(kind.length, read.size());
            for (int i = 0; i < kind.length; i++) {
                IomObject object = read.get(i);
                // The reader tags each object with the file's base name, such as k2, and numbers
                // the objects from 1 in file order.
                assertEquals("k" + k, object.getobjecttag());
                assertEquals(String.valueOf(i + 1), object.getobjectoid());
                assertEquals("Zürich " + kind[i], object.getattrvalue("name"));
                assertEquals("1", object.getattrvalue("a_long_att"));
                IomObject geometry = object.getattrobj("geometry", 0);
                if (kind[i] == null) {
                    assertNull(geometry);
                } else {
                    Geometry expected = new WKTReader().read(kind[i]);
                    // equalsTopo ignores ring orientation and vertex order, so the wrongly
                    // oriented polygon rings still match. The part count then checks that the
                    // multipolygon keeps its 2 parts, not merged or split.
                    assertTrue(expected.equalsTopo(Iox2jts.toJts(geometry)), kind[i]);
                    assertEquals(expected.getNumGeometries(), Iox2jts.toJts(geometry).getNumGeometries());
                }
            }
        }
    }

    @Test
    void textEncodingFromCpgExplicitOrHeader() throws Exception {
        File shp = dir.resolve("t.shp").toFile();
        IomObject object = new Iom_jObject("In", "1");
        object.setattrvalue("text", "Grüße €");
        // An explicit encoding leaves a .cpg next to the file that holds exactly its name.
        write(shp, "windows-1252", List.of(object));
        assertEquals("windows-1252", Files.readString(dir.resolve("t.cpg")));
        // With no encoding given, reading takes it from the .cpg.
        assertEquals("Grüße €", read(shp, null).get(0).getattrvalue("text"));
        // 0x80 is the euro sign in windows-1252 but a control character in ISO-8859-1
        assertEquals("Grüße \u0080", read(shp, "ISO-8859-1").get(0).getattrvalue("text"));
        // With the .cpg gone and no name given, the text still decodes as windows-1252, so the
        // encoding comes from the remaining files.
        Files.delete(dir.resolve("t.cpg"));
        assertEquals("Grüße €", read(shp, null).get(0).getattrvalue("text"));
        // a cut before a surrogate pair; a bare code page number in the .cpg of an upper-case file set
        object.setattrvalue("text", "a".repeat(253) + "\ud83d\ude00");
        write(shp, null, List.of(object));
        // Exactly the 253 letters come back, so the cut drops the whole surrogate pair rather than
        // keeping half of it.
        assertEquals("a".repeat(253), read(shp, null).get(0).getattrvalue("text"));
        object.setattrvalue("text", "Łódź");
        write(shp, "windows-1250", List.of(object));
        // The written .cpg is replaced by the bare number 1250, which must resolve to
        // windows-1250.
        Files.writeString(dir.resolve("t.cpg"), "1250");
        // All three files are renamed to upper case, so the reader must find T.DBF and T.CPG next
        // to T.SHP.
        for (String ext : new String[] {"shp", "dbf", "cpg"}) {
            Files.move(dir.resolve("t." + ext), dir.resolve("T." + ext.toUpperCase()));
        }
        assertEquals("Łódź", read(dir.resolve("T.SHP").toFile(), null).get(0).getattrvalue("text"));
    }

    @Test
    void truncatedFileFails() throws Exception {
        File shp = dir.resolve("p.shp").toFile();
        IomObject object = new Iom_jObject("In", "1");
        object.setattrvalue("a", "b");
        object.addattrobj("g", Jts2iox.toIox(new WKTReader().read("LINESTRING (0 0, 1 1)")));
        // The same two-object file set is rewritten before each pass, so each pass damages exactly
        // one of the two files.
        for (String file : new String[] {"p.shp", "p.dbf"}) {
            write(shp, null, List.of(object, object));
            try (RandomAccessFile out = new RandomAccessFile(dir.resolve(file).toFile(), "rw")) {
                // Dropping the last 3 bytes leaves the second record incomplete; the read must
                // fail with an IoxException.
                out.setLength(out.length() - 3);
            }
            assertThrows(IoxException.class, () -> read(shp, null), file);
        }
    }

    private static void write(File shp, String encoding, List<IomObject> objects) throws IoxException {
        ShapeWriter writer = new ShapeWriter(shp, encoding);
        writer.write(new StartTransferEvent());
        for (IomObject object : objects) {
            writer.write(new ObjectEvent(object));
        }
        writer.write(new EndTransferEvent());
        writer.close();
    }

    private static List<IomObject> read(File shp, String encoding) throws IoxException {
        IoxReader reader = new ShapeReader(shp, encoding);
        List<IomObject> objects = new ArrayList<>();
        try {
            // Non-object events such as start-transfer are skipped; the loop ends only on
            // end-transfer.
            for (IoxEvent event = reader.read(); !(event instanceof EndTransferEvent); event = reader.read()) {
                if (event instanceof ObjectEvent objectEvent) {
                    objects.add(objectEvent.getIomObject());
                }
            }
        } finally {
            reader.close();
        }
        return objects;
    }
}
