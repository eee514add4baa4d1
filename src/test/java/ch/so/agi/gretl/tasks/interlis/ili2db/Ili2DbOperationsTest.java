/*
 * Tests the ili2db operations by reading the log that Ili2db.run appends. Each run adds one line:
 * function=N, then each config key=value in the order first set, with dbpwd shown as ***. lines
 * parses that log back into maps. pairs runs a GeoPackage import and reports which transfer file
 * went with which dataset name.
 */
package ch.so.agi.gretl.tasks.interlis.ili2db;

import ch.so.agi.gretl.TestRuntime;
import ch.so.agi.gretl.internal.InterlisTaskException;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class Ili2DbOperationsTest {
    @TempDir
    Path dir;
    Path log;
    Path b;
    Path a;

    @BeforeEach
    void files() throws Exception {
        log = dir.resolve("ili2db.log");
        // pairs lists b1 before a1, so results that followed file-name order instead of list order
        // would show a1 first.
        b = Files.writeString(dir.resolve("b1.xtf"), "");
        a = Files.writeString(dir.resolve("a1.xtf"), "");
    }

    /** The stand-in's log lines as settings by key, "function" first. */
    private List<Map<String, String>> lines() throws Exception {
        return Files.readAllLines(log).stream().map(line -> {
            Map<String, String> settings = new LinkedHashMap<>();
            for (String part : line.split(" ")) {
                int eq = part.indexOf('=');
                // Splitting at the first '=' keeps any later '=' inside the value.
                settings.put(part.substring(0, eq), part.substring(eq + 1));
            }
            return settings;
        }).toList();
    }

    @ParameterizedTest
    @CsvSource({"Ili2pgImportSchema,3,iliFile", "Ili2pgImport,1,dataFiles", "Ili2pgReplace,6,dataFiles",
            "Ili2pgUpdate,4,dataFiles", "Ili2pgExport,2,dataFiles", "Ili2pgDelete,5,datasetNames",
            "Ili2pgValidate,8,datasetNames", "Ili2gpkgImport,1,dataFiles",
            "Ili2duckdbImportSchema,3,iliFile", "Ili2duckdbImport,1,dataFiles", "Ili2duckdbExport,2,dataFiles"})
    void runsEachOperation(String symbol, int function, String field) throws Exception {
        boolean pg = symbol.startsWith("Ili2pg");
        // Export (function 2) gets a new output file and schema import gets a model file; the rest
        // get the existing a1.xtf, since Ili2db.run checks that the file exists for import, update
        // and replace.
        Path file = function == 2 ? dir.resolve("out.xtf") : field.equals("iliFile") ? dir.resolve("m.ili") : a;
        Map<String, Object> values = new HashMap<>(Map.of("modelNames", List.of("M", "N"), "logFile", log,
                field, field.equals("iliFile") ? file : field.equals("dataFiles") ? List.of(file) : List.of("d")));
        if (pg) {
            values.putAll(Map.of("database", "db", "schema", "s"));
        } else {
            values.put("databaseFile", dir.resolve("x.db"));
        }
        (pg ? TestRuntime.withDatabase() : new TestRuntime()).run(symbol, values);
        Map<String, String> line = lines().get(0);
        assertEquals(String.valueOf(function), line.get("function"));
        if (pg) {
            // Only the first 16 characters of the URL, jdbc:postgresql:, are compared. The
            // password reads *** because Ili2db.run masks dbpwd.
            assertEquals(List.of("jdbc:postgresql:", "interlis", "***", "s"), List.of(line.get("dburl").substring(0, 16),
                    line.get("dbusr"), line.get("dbpwd"), line.get("dbschema")));
        } else {
            assertEquals(dir.resolve("x.db").toString(), line.get("dbfile"));
        }
        // Model names are joined with ';'.
        assertEquals("M;N", line.get("models"));
        assertEquals(field.equals("datasetNames") ? "d" : file.toString(),
                line.get(Map.of("iliFile", "iliFile", "dataFiles", "xtffile").getOrDefault(field, "dataset")));
    }

    /** Imports b1.xtf then a1.xtf (unless given otherwise) and gives "file:dataset" per run. */
    private List<String> pairs(Map<String, ?> extra) throws Exception {
        // The log is only appended to, so deleting it first leaves just this call's lines.
        Files.deleteIfExists(log);
        Map<String, Object> values = new HashMap<>(Map.of("databaseFile", dir.resolve("x.gpkg"), "logFile", log,
                "dataFiles", List.of(b, a)));
        values.putAll(extra);
        new TestRuntime().run("Ili2gpkgImport", values);
        // Only the file name is kept, so the expected pairs do not depend on the temp directory.
        return lines().stream().map(l -> Path.of(l.get("xtffile")).getFileName() + ":" + l.get("dataset")).toList();
    }

    @Test
    void pairsDatasetNamesWithInputsInTheirOrder() throws Exception {
        // Explicit names pair with the inputs by position.
        assertEquals(List.of("b1.xtf:X", "a1.xtf:Y"), pairs(Map.of("datasetNames", List.of("X", "Y"))));
        assertEquals(List.of("b1.xtf:b1", "a1.xtf:a1"), pairs(Map.of("datasetNamesFromTransferFiles", true)));
        // Names come from the dataset files' names from index 1 on, without extension: xq.txt
        // gives q and wp.txt gives p.
        assertEquals(List.of("b1.xtf:q", "a1.xtf:p"), pairs(Map.of("datasetFiles",
                List.of(dir.resolve("xq.txt"), dir.resolve("wp.txt")), "datasetNameSliceStart", 1)));
        // The substring from 0 to 1 (end exclusive) cuts b1 down to b.
        assertEquals(List.of("b1.xtf:b", "a1.xtf:a"), pairs(Map.of("datasetNamesFromTransferFiles", true,
                "datasetSubstring", List.of("0", "1"))));
        // The repository id runs as a third import after the files. It sets no dataset key, which
        // shows as null here.
        assertEquals(List.of("b1.xtf:null", "a1.xtf:null", "ilidata:x:null"),
                pairs(Map.of("repositoryDataIds", List.of("ilidata:x"))));
    }

    @Test
    void failsOnNamingConflictsAndIli2dbErrorsUnlessTold() throws Exception {
        // Each entry is a conflict: explicit names together with names from files, fewer names
        // than files, or a missing first file.
        for (Map<String, ?> bad : List.of(Map.of("datasetNames", List.of("X", "Y"), "datasetNamesFromTransferFiles", true),
                Map.of("datasetNames", List.of("X")), Map.of("dataFiles", List.of(dir.resolve("no.xtf"), a)))) {
            assertEquals("ILI2DB", assertThrows(InterlisTaskException.class, () -> pairs(bad)).code());
        }
        // With failOnException false, the missing file's run throws before logging, and a1 is
        // still imported.
        assertEquals(List.of("a1.xtf:null"), pairs(Map.of("dataFiles", List.of(dir.resolve("no.xtf"), a),
                "failOnException", false)));
        // An export given no data files also fails with ILI2DB.
        assertEquals("ILI2DB", assertThrows(InterlisTaskException.class, () -> new TestRuntime().run("Ili2duckdbExport",
                Map.of("databaseFile", dir.resolve("x.db"), "logFile", log))).code());
    }

    @Test
    void passesTypedSettingsAndOptions() throws Exception {
        new TestRuntime().run("Ili2duckdbImportSchema", Map.of("databaseFile", dir.resolve("x.db"), "logFile", log,
                "createEnumTabs", true, "createFk", true, "coalesceJson", true, "defaultSrsAuth", "EPSG",
                "idSeqMax", 9999999999L));
        new TestRuntime().run("Ili2duckdbExport", Map.of("databaseFile", dir.resolve("x.db"), "logFile", log,
                "dataFiles", List.of(dir.resolve("o.xtf")), "exportModels", List.of("M", "N"), "export3", true));
        // Both runs append to the same log, so the schema import's line comes first and the
        // export's second.
        Map<String, String> schema = lines().get(0);
        Map<String, String> export = lines().get(1);
        assertEquals(List.of("true", "true", "true", "EPSG", "9999999999", "M;N", "true"),
                List.of(schema.get("createEnumTabs"), schema.get("createFk"), schema.get("coalesceJson"),
                schema.get("defaultSrsAuth"), schema.get("idSeqMax"), export.get("exportModels"), export.get("export3")));
    }
}
