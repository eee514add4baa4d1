package ch.so.agi.gretl.internal.ioxwkf;

import ch.interlis.iom.IomObject;
import ch.interlis.iox.IoxEvent;
import ch.interlis.iox.IoxReader;
import ch.interlis.iox_j.ObjectEvent;
import ch.interlis.ioxwkf.gpkg.GeoPackageReader;
import ch.so.agi.gretl.TestRuntime;
import ch.so.agi.gretl.internal.shapefile.ShapeReader;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class IoxWkfDatabaseEngineTest {
    static final String S = "ioxwkf_engine_test";
    @TempDir
    Path dir;
    Connection db;

    @BeforeEach
    void setUp() throws Exception {
        db = DriverManager.getConnection("jdbc:postgresql://localhost:5432/gretl_test", "gretl", "gretl");
        sql("DROP SCHEMA IF EXISTS " + S + " CASCADE; CREATE SCHEMA " + S
                + "; CREATE TABLE " + S + ".t (id serial, name text, n integer, geom geometry(Point,2056))"
                + "; CREATE TABLE " + S + ".j (doc jsonb)");
    }

    @AfterEach
    void tearDown() throws Exception {
        sql("DROP SCHEMA " + S + " CASCADE");
        db.close();
    }

    void sql(String sql) throws Exception {
        db.createStatement().execute(sql);
    }

    List<String> rows(String sql) throws Exception {
        List<String> rows = new ArrayList<>();
        ResultSet rs = db.createStatement().executeQuery(sql);
        while (rs.next()) {
            rows.add(rs.getString(1));
        }
        return rows;
    }

    Map<String, Object> run(String symbol, Object... fields) {
        Map<String, Object> values = new HashMap<>(Map.of("database", "db"));
        for (int i = 0; i < fields.length; i += 2) {
            values.put((String) fields[i], fields[i + 1]);
        }
        return TestRuntime.withDatabase().run(symbol, values);
    }

    Path file(String name, String text) throws Exception {
        return Files.writeString(dir.resolve(name), text);
    }

    @Test
    void jsonImport() throws Exception {
        Path array = file("a.json", "[{\"a\":\"Zürich\"},[1]]");
        assertEquals(Map.of("rows", 2L), run("JsonImport", "jsonFile", array,
                "qualifiedTableName", S + ".j", "columnName", "doc"));
        assertEquals(List.of("{\"a\": \"Zürich\"}", "[1]"), rows("SELECT doc FROM " + S + ".j"));
        Path single = file("s.json", "{\"b\":[2,3]}");
        assertEquals(Map.of("rows", 1L), run("JsonImport", "jsonFile", single,
                "qualifiedTableName", S + ".j", "columnName", "doc", "deleteAllRows", true));
        assertEquals(List.of("{\"b\": [2, 3]}"), rows("SELECT doc FROM " + S + ".j"));
    }
}
