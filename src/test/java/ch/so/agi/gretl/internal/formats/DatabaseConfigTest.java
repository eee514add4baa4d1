/*
 * Checks how a CSV export reacts to the database configuration found under the alias "db". An
 * unknown key, a missing URL and a non-text user each make the run fail with the DB_CONFIG code
 * and a fixed message. A valid setup exports a system catalog table and reveals the password
 * secret exactly once. The helpers export and fails share one CsvExport call, so the cases differ
 * only in the runtime's config.
 */
package ch.so.agi.gretl.internal.formats;

import ch.so.agi.gretl.TestRuntime;
import ch.so.agi.gretl.internal.InterlisTaskException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DatabaseConfigTest {
    @TempDir
    Path dir;

    private InterlisTaskException fails(TestRuntime runtime) {
        return assertThrows(InterlisTaskException.class, () -> export(runtime));
    }

    private void export(TestRuntime runtime) {
        runtime.run("CsvExport", Map.of("database", "db", "dataFile", dir.resolve("out.csv"), "tableName", "t"));
    }

    @Test
    void rejectsBadConfigurationWithTheBundleText() {
        TestRuntime unknown = TestRuntime.withDatabase();
        // Differs from the valid key only in letter case and is still rejected, so key matching is
        // case sensitive.
        unknown.config.put("db.jdbcURL", "jdbc:postgresql://localhost/x");
        InterlisTaskException e = fails(unknown);
        assertEquals("DB_CONFIG", e.diagnostic().code());
        assertEquals("Unknown database configuration key 'jdbcURL'; allowed are jdbcUrl, user and passwordSecret.",
                e.getMessage());

        // An empty runtime has no db.* keys at all, so the missing jdbcUrl is reported.
        e = fails(new TestRuntime());
        assertEquals("DB_CONFIG", e.code());
        assertEquals("The database configuration needs a non-blank jdbcUrl.", e.getMessage());

        TestRuntime numericUser = TestRuntime.withDatabase();
        numericUser.config.put("db.user", 5);
        e = fails(numericUser);
        assertEquals("DB_CONFIG", e.code());
        assertEquals("The database user must be text.", e.getMessage());
    }

    @Test
    void revealsThePasswordSecretThroughTheContext() throws Exception {
        TestRuntime runtime = TestRuntime.withDatabase();
        runtime.run("CsvExport", Map.of("database", "db", "dataFile", dir.resolve("out.csv"),
                "schemaName", "pg_catalog", "tableName", "pg_am"));
        assertTrue(Files.readString(dir.resolve("out.csv")).startsWith("\"oid\",\"amname\""));
        // A single entry shows the export reads the password secret exactly once.
        assertEquals(List.of("dbpw"), runtime.revealed);
    }
}
