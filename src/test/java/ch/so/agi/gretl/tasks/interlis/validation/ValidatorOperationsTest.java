/*
 * Tests the CSV, JSON, GeoPackage and Shapefile validators through TestRuntime. check runs a good
 * file, which must give valid true and a log. It then runs a bad one, which must fail with
 * VALIDATION_FAILED and point at that log, or give valid false when failOnError is off. Further
 * tests cover bad inputs, bad configuration, and plugin classes chosen through a system property.
 */
package ch.so.agi.gretl.tasks.interlis.validation;

import ch.interlis.iom.IomObject;
import ch.interlis.iom_j.Iom_jObject;
import ch.interlis.iox.IoxWriter;
import ch.interlis.iox_j.EndBasketEvent;
import ch.interlis.iox_j.EndTransferEvent;
import ch.interlis.iox_j.ObjectEvent;
import ch.interlis.iox_j.StartBasketEvent;
import ch.interlis.iox_j.StartTransferEvent;
import ch.interlis.iox_j.validator.InterlisFunction;
import ch.interlis.ioxwkf.gpkg.GeoPackageWriter;
import ch.so.agi.gretl.TestRuntime;
import ch.so.agi.gretl.internal.InterlisTaskException;
import ch.so.agi.gretl.internal.shapefile.ShapeWriter;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class ValidatorOperationsTest {
    /**
     * The system property names plugin classes separated by commas. It is global, so the test that
     * sets it clears it in finally.
     */
    private static final String PLUGINS = "ch.ehi.iox-ili.pluginClasses";

    @TempDir
    Path dir;

    /**
     * Reports the function name M.f; F2 inherits it, so listing both classes gives the same name
     * twice.
     */
    public static class F1 implements InterlisFunction {
        public String getQualifiedIliName() {
            return "M.f";
        }
    }

    public static class F2 extends F1 {
    }

    private Path file(String name, String text) throws Exception {
        return Files.writeString(dir.resolve(name), text);
    }

    /** Writes one object with a point as a GeoPackage table or a Shapefile. */
    private Path write(IoxWriter writer, String name) throws Exception {
        Iom_jObject object = new Iom_jObject("t", "1");
        object.setattrvalue("a", "x");
        IomObject coord = object.addattrobj("geometry", "COORD");
        coord.setattrvalue("C1", "2600000");
        coord.setattrvalue("C2", "1200000");
        writer.write(new StartTransferEvent());
        // The object sits in one basket between start and end transfer, the event order both
        // writers receive here.
        writer.write(new StartBasketEvent("T", "b"));
        writer.write(new ObjectEvent(object));
        writer.write(new EndBasketEvent());
        writer.write(new EndTransferEvent());
        // The returned path is built from name, so name must be the file the writer was opened on.
        writer.close();
        return dir.resolve(name);
    }

    private Path gpkg(String name, String table) throws Exception {
        GeoPackageWriter writer = new GeoPackageWriter(dir.resolve(name).toFile(), table);
        writer.setGeometryAttribute("geometry");
        writer.setSrsId(2056);
        return write(writer, name);
    }

    private String code(String symbol, Map<String, ?> values) {
        return assertThrows(InterlisTaskException.class, () -> new TestRuntime().run(symbol, values)).code();
    }

    /** good reads with a log; bad fails, or gives valid = false without failOnError. */
    private void check(String symbol, Path good, Path bad, Map<String, ?> more) throws Exception {
        Map<String, Object> in = new HashMap<>(more);
        // The same log file serves all three runs, so the last run's text is what the final check
        // reads.
        in.put("logFile", dir.resolve("v.log"));
        in.put("dataFiles", List.of(good));
        Map<String, Object> out = new TestRuntime().run(symbol, in);
        assertEquals(true, out.get("valid"));
        // The log must count the one object written, showing the good file was actually read.
        assertTrue(Files.readString((Path) out.get("logFile")).contains("1 objects read"));
        in.put("dataFiles", List.of(bad));
        InterlisTaskException failed = assertThrows(InterlisTaskException.class, () -> new TestRuntime().run(symbol, in));
        assertEquals("VALIDATION_FAILED", failed.code());
        // The failure's diagnostic names the log file as its report.
        assertEquals(Optional.of(dir.resolve("v.log")), failed.diagnostic().report());
        in.put("failOnError", false);
        assertEquals(false, new TestRuntime().run(symbol, in).get("valid"));
        // After the non-failing run, the log says the bad file cannot be read.
        assertTrue(Files.readString(dir.resolve("v.log")).contains("cannot read"));
    }

    @Test
    void csvValidator() throws Exception {
        // The bad CSV row has one value more than the header.
        check("CsvValidator", file("a.csv", "a;b\n1;2\n"), file("b.csv", "a;b\n1;2;3\n"),
                Map.of("valueSeparator", ";"));
    }

    @Test
    void jsonValidator() throws Exception {
        // The bad JSON ends inside an object.
        check("JsonValidator", file("a.json", "[{\"a\":1}]"), file("b.json", "[{\"a\":"), Map.of());
    }

    @Test
    void gpkgValidator() throws Exception {
        // The bad GeoPackage holds table u, so the requested table t is absent.
        check("GpkgValidator", gpkg("a.gpkg", "t"), gpkg("b.gpkg", "u"), Map.of("tableName", "t"));
    }

    @Test
    void shpValidator() throws Exception {
        // A Shapefile's main file starts with a 100-byte header, so cutting it to 110 bytes leaves
        // the point record incomplete.
        Path bad = write(new ShapeWriter(dir.resolve("b.shp").toFile(), null), "b.shp");
        try (FileChannel channel = FileChannel.open(bad, StandardOpenOption.WRITE)) {
            channel.truncate(110);
        }
        Path good = write(new ShapeWriter(dir.resolve("a.shp").toFile(), null), "a.shp");
        check("ShpValidator", good, bad, Map.of());
    }

    @Test
    void rejectsBadInput() throws Exception {
        Path json = file("a.json", "{}");
        // A missing file is an input error, not a validation failure.
        assertEquals("VALIDATION_INPUT",
                code("JsonValidator", Map.of("dataFiles", List.of(dir.resolve("no.json")))));
        // Two files given to the CSV validator are an input error.
        assertEquals("VALIDATION_INPUT", code("CsvValidator", Map.of("dataFiles", List.of(json, json))));
        // A JSON file given to the GeoPackage validator is an input error too.
        assertEquals("VALIDATION_INPUT", code("GpkgValidator", Map.of("dataFiles", List.of(json))));
        // JSON takes several files and reads each one
        Path bad = file("b.json", "{");
        // Only b.json, the second file, is malformed, so valid false shows that it was read.
        assertEquals(false, new TestRuntime().run("JsonValidator",
                Map.of("dataFiles", List.of(json, bad), "failOnError", false)).get("valid"));
    }

    @Test
    void rejectsBadConfiguration() throws Exception {
        Path csv = file("a.csv", "a\n1\n");
        // The builder refuses both config sources before the handler runs ...
        assertThrows(IllegalArgumentException.class, () -> new TestRuntime().run("CsvValidator",
                Map.of("dataFiles", List.of(csv), "configFile", csv, "configRepositoryId", "x")));
        // ... and the validation refuses them in a request built without the builder.
        ValidatorRequest both = new ValidatorRequest(List.of(csv), List.of(), List.of(), csv, "x", null,
                null, false, false, false, false, false, null, null, null, null, true, null, true, null, null,
                null);
        // A null second argument to execute is enough for this check, because the configuration
        // error is raised for the request itself.
        assertEquals("VALIDATION_CONFIG", assertThrows(InterlisTaskException.class,
                () -> ValidatorOperations.csv().handler().get().execute(both, null)).code());
        // A two-character value separator is refused as a configuration error.
        assertEquals("VALIDATION_CONFIG",
                code("CsvValidator", Map.of("dataFiles", List.of(csv), "valueSeparator", ";;")));
    }

    @Test
    void selectsPluginsThroughTheSystemProperty() throws Exception {
        Map<String, ?> in = Map.of("dataFiles", List.of(file("a.csv", "a\n1\n")));
        try {
            System.setProperty(PLUGINS, F1.class.getName());
            // A single plugin class loads and the run succeeds.
            assertEquals(true, new TestRuntime().run("CsvValidator", in).get("valid"));
            System.setProperty(PLUGINS, F1.class.getName() + "," + F2.class.getName());
            // Two classes that report the same name M.f are refused as a duplicate.
            assertEquals("VALIDATION_FUNCTION_DUPLICATE", code("CsvValidator", in));
            System.setProperty(PLUGINS, "java.lang.String");
            // A listed class that is not an InterlisFunction gives VALIDATION_FUNCTION.
            assertEquals("VALIDATION_FUNCTION", code("CsvValidator", in));
        } finally {
            // Clearing the property means later tests run with it unset.
            System.clearProperty(PLUGINS);
        }
    }
}
