/*
 * Runs the database import and export operations against a PostgreSQL database with PostGIS and
 * checks the tables and files they leave behind. Before each test a fresh schema is created. It
 * holds table t, with a serial id, text, an integer and a Point geometry column, and table j, with
 * a jsonb column. After each test the schema is dropped again. Operations run through TestRuntime
 * with the alias "db", and results are read back over the test's own JDBC connection. Round trips
 * export a table to a GeoPackage or a shapefile and import it back into the same table, so each of
 * them ends with the original row and its copy.
 */
package ch.so.agi.gretl.internal.ioxwkf;

import ch.interlis.iom.IomObject;
import ch.interlis.iox.IoxEvent;
import ch.interlis.iox.IoxReader;
import ch.interlis.iox_j.ObjectEvent;
import ch.interlis.ioxwkf.gpkg.GeoPackageReader;
import ch.so.agi.gretl.TestRuntime;
import ch.so.agi.gretl.internal.InterlisTaskException;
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
    static final String SCHEMA = "ioxwkf_engine_test";
    @TempDir
    Path dir;
    Connection db;

    @BeforeEach
    void setUp() throws Exception {
        // This connection uses a fixed URL and credentials, while TestRuntime.withDatabase reads
        // the PG environment variables, so both reach the same database only when those variables
        // are unset or point there.
        db = DriverManager.getConnection("jdbc:postgresql://localhost:5432/interlis_test", "interlis", "interlis");
        // DROP IF EXISTS with CASCADE first clears leftovers of an earlier run; the statements go
        // out together in one execute call, separated by semicolons.
        sql("DROP SCHEMA IF EXISTS " + SCHEMA + " CASCADE; CREATE SCHEMA " + SCHEMA
                + "; CREATE TABLE " + SCHEMA + ".t (id serial, name text, n integer, geom geometry(Point,2056))"
                + "; CREATE TABLE " + SCHEMA + ".j (doc jsonb)");
    }

    @AfterEach
    void tearDown() throws Exception {
        // CASCADE also removes the extra tables z, p and m that some tests create.
        sql("DROP SCHEMA " + SCHEMA + " CASCADE");
        db.close();
    }

    void sql(String sql) throws Exception {
        db.createStatement().execute(sql);
    }

    List<String> rows(String sql) throws Exception {
        List<String> rows = new ArrayList<>();
        // Only the first column of each row is collected, as text, and a SQL NULL gives a null
        // entry.
        ResultSet rs = db.createStatement().executeQuery(sql);
        while (rs.next()) {
            rows.add(rs.getString(1));
        }
        return rows;
    }

    Map<String, Object> run(String symbol, Object... fields) {
        // The alias db is set for every run; the mutable copy lets the pairs below be added.
        Map<String, Object> values = new HashMap<>(Map.of("database", "db"));
        // fields holds name and value pairs in turn, so an odd count runs past the array at
        // fields[i + 1].
        for (int i = 0; i < fields.length; i += 2) {
            values.put((String) fields[i], fields[i + 1]);
        }
        // A fresh runtime for each call, so config and revealed start anew.
        return TestRuntime.withDatabase().run(symbol, values);
    }

    Path file(String name, String text) throws Exception {
        return Files.writeString(dir.resolve(name), text);
    }

    @Test
    void jsonImport() throws Exception {
        Path array = file("a.json", "[{\"a\":\"Zürich\"},[1]]");
        // A top-level array is split into its elements, one row each, whether they are objects or
        // arrays; the row count is reported as a Long.
        assertEquals(Map.of("rows", 2L), run("JsonImport", "jsonFile", array,
                "qualifiedTableName", SCHEMA + ".j", "columnName", "doc"));
        // jsonb stores normalized text, so it reads back with a space after the colon.
        assertEquals(List.of("{\"a\": \"Zürich\"}", "[1]"), rows("SELECT doc FROM " + SCHEMA + ".j"));
        Path single = file("s.json", "{\"b\":[2,3]}");
        // deleteAllRows clears the table first, so only the single object remains, counted as one
        // row.
        assertEquals(Map.of("rows", 1L), run("JsonImport", "jsonFile", single,
                "qualifiedTableName", SCHEMA + ".j", "columnName", "doc", "deleteAllRows", true));
        assertEquals(List.of("{\"b\": [2, 3]}"), rows("SELECT doc FROM " + SCHEMA + ".j"));
    }

    @Test
    void csvImport() throws Exception {
        // The header lists n before name, unlike the table, and the quoted value keeps its
        // semicolon.
        Path csv = file("in.csv", "n;name\n1;\"Zürich; Stadt\"\n2;Bärn\n");
        run("CsvImport", "dataFile", csv, "schemaName", SCHEMA, "tableName", "t", "valueSeparator", ";");
        assertEquals(List.of("1 Zürich; Stadt", "2 Bärn"), rows("SELECT n || ' ' || name FROM " + SCHEMA + ".t ORDER BY id"));
    }

    @Test
    void csvWithoutHeaderGoesByPosition() throws Exception {
        // Without a header the four values fill id, name, n and geom in table column order, and
        // the WKT text becomes a geometry.
        run("CsvImport", "dataFile", file("p.csv", "7,Olten,3,POINT(1 2)\n"), "schemaName", SCHEMA, "tableName", "t",
                "firstLineIsHeader", false);
        assertEquals(List.of("7 Olten 3 POINT(1 2)"),
                rows("SELECT id || ' ' || name || ' ' || n || ' ' || ST_AsText(geom) FROM " + SCHEMA + ".t"));
    }

    @Test
    void failingImportLeavesNoRows() throws Exception {
        // The x cannot go into the integer column n. With a batch size of one, the count of zero
        // shows the first record did not stay either.
        Path csv = file("bad.csv", "name,n\nA,1\nB,x\n");
        assertThrows(InterlisTaskException.class, () -> run("CsvImport", "dataFile", csv, "schemaName", SCHEMA,
                "tableName", "t", "batchSize", 1));
        assertEquals(List.of("0"), rows("SELECT count(*) FROM " + SCHEMA + ".t"));
    }

    @Test
    void csvExport() throws Exception {
        // Bärn has no value for n.
        sql("INSERT INTO " + SCHEMA + ".t (name, n) VALUES ('Zürich', 1), ('Bärn', NULL)");
        Path out = dir.resolve("out.csv");
        run("CsvExport", "dataFile", out, "schemaName", SCHEMA, "tableName", "t", "attributes", List.of("n", "name"));
        // Columns follow the attributes order, n and then name. Non-null values are quoted, and
        // the NULL is written as nothing before the separator.
        assertEquals("\"n\",\"name\"\n\"1\",\"Zürich\"\n,\"Bärn\"\n", Files.readString(out));
    }

    void insertPoint() throws Exception {
        sql("INSERT INTO " + SCHEMA + ".t (name, n, geom) VALUES ('Zürich', 1, 'SRID=2056;POINT(2600000 1200000)')");
    }

    List<String> points() throws Exception {
        // Each row as name, WKT and SRID, to check that geometry and reference system survive a
        // round trip.
        return rows("SELECT name || ' ' || ST_AsText(geom) || ' ' || ST_SRID(geom) FROM " + SCHEMA + ".t");
    }

    static IomObject first(IoxReader reader) throws Exception {
        // Reads events up to the first object, then closes the reader before returning it.
        IoxEvent event = reader.read();
        while (!(event instanceof ObjectEvent)) {
            event = reader.read();
        }
        reader.close();
        return ((ObjectEvent) event).getIomObject();
    }

    @Test
    void gpkgExportThenImport() throws Exception {
        insertPoint();
        Path gpkg = dir.resolve("out.gpkg");
        // srcTableName and dstTableName are lists paired by position, so t is written as table
        // punkte.
        run("GpkgExport", "dataFile", gpkg, "schemaName", SCHEMA, "srcTableName", List.of("t"),
                "dstTableName", List.of("punkte"));
        GeoPackageReader reader = new GeoPackageReader(gpkg.toFile(), "punkte");
        assertEquals(2056, reader.getSrsId());
        IomObject object = first(reader);
        assertEquals("Zürich", object.getattrvalue("name"));
        // Coordinates come back as text with a decimal point, e.g. 2600000.0.
        assertEquals("2600000.0", object.getattrobj("geom", 0).getattrvalue("C1"));
        run("GpkgImport", "dataFile", gpkg, "schemaName", SCHEMA, "srcTableName", "punkte", "dstTableName", "t");
        // Two equal rows: the inserted one and the copy imported from punkte, with SRID 2056
        // restored.
        assertEquals(List.of("Zürich POINT(2600000 1200000) 2056", "Zürich POINT(2600000 1200000) 2056"), points());
    }

    @Test
    void pointZAndEmptyPointThroughGpkg() throws Exception {
        // Row a has a Z value of 450.5, and row b holds an empty 3D point.
        sql("CREATE TABLE " + SCHEMA + ".z (name text, geom geometry(PointZ,2056)); INSERT INTO " + SCHEMA
                + ".z VALUES ('a', 'SRID=2056;POINT Z(2600000 1200000 450.5)'), ('b', 'SRID=2056;POINT Z EMPTY')");
        Path gpkg = dir.resolve("z.gpkg");
        run("GpkgExport", "dataFile", gpkg, "schemaName", SCHEMA, "srcTableName", List.of("z"), "dstTableName", List.of("z"));
        run("GpkgImport", "dataFile", gpkg, "schemaName", SCHEMA, "srcTableName", "z", "dstTableName", "z");
        // Sorted by text: a keeps its Z value in both copies, while b is empty in the original and
        // comes back as NULL after the round trip.
        assertEquals(List.of("a 450.5", "a 450.5", "b empty", "b null"), rows("SELECT name || ' ' || coalesce("
                + "CASE WHEN ST_IsEmpty(geom) THEN 'empty' ELSE ST_Z(geom)::text END, 'null') FROM " + SCHEMA + ".z ORDER BY 1"));
    }

    @Test
    void csvImportWithoutPostgis() throws Exception {
        sql("CREATE TABLE " + SCHEMA + ".p (n integer, name text)");
        TestRuntime runtime = TestRuntime.withDatabase();
        // PostGIS stays out of reach when the search path holds only the test schema.
        runtime.config.put("db.jdbcUrl", runtime.config.get("db.jdbcUrl") + "?options=-c%20search_path%3D" + SCHEMA);
        runtime.run("CsvImport", Map.of("database", "db", "dataFile", file("p.csv", "n,name\n1,Olten\n"),
                "schemaName", SCHEMA, "tableName", "p"));
        assertEquals(List.of("1 Olten"), rows("SELECT n || ' ' || name FROM " + SCHEMA + ".p"));
    }

    @Test
    void gpkgExportNeedsPairedTableNames() {
        // Two source tables against one target name must fail with IllegalArgumentException, not
        // with the task exception.
        assertThrows(IllegalArgumentException.class, () -> run("GpkgExport", "dataFile", dir.resolve("x.gpkg"),
                "schemaName", SCHEMA, "srcTableName", List.of("t", "t"), "dstTableName", List.of("a")));
    }

    @Test
    void shpExportThenImport() throws Exception {
        insertPoint();
        Path shp = dir.resolve("out.shp");
        // Export and import use the same encoding, so the umlaut in Zürich survives.
        run("ShpExport", "dataFile", shp, "schemaName", SCHEMA, "tableName", "t", "encoding", "ISO-8859-1");
        IomObject object = first(new ShapeReader(shp.toFile(), null));
        assertEquals("Zürich", object.getattrvalue("name"));
        // The shapefile's geometry attribute is named geometry, and C2 holds y.
        assertEquals("1200000.0", object.getattrobj("geometry", 0).getattrvalue("C2"));
        run("ShpImport", "dataFile", shp, "schemaName", SCHEMA, "tableName", "t", "encoding", "ISO-8859-1");
        assertEquals(List.of("Zürich POINT(2600000 1200000) 2056", "Zürich POINT(2600000 1200000) 2056"), points());
    }

    @Test
    void singlePolygonIntoMultiPolygonColumn() throws Exception {
        // A single polygon of area 100 with a hole of area 4.
        sql("CREATE TABLE " + SCHEMA + ".m (name text, geom geometry(MultiPolygon,2056)); INSERT INTO " + SCHEMA
                + ".m VALUES ('a', 'SRID=2056;MULTIPOLYGON(((0 0,10 0,10 10,0 10,0 0),(2 2,2 4,4 4,4 2,2 2)))')");
        Path shp = dir.resolve("m.shp");
        run("ShpExport", "dataFile", shp, "schemaName", SCHEMA, "tableName", "m");
        run("ShpImport", "dataFile", shp, "schemaName", SCHEMA, "tableName", "m");
        // An area of 96 is 100 minus 4, so the hole survives, and both rows keep the MULTIPOLYGON
        // type.
        assertEquals(List.of("a MULTIPOLYGON 96", "a MULTIPOLYGON 96"),
                rows("SELECT name || ' ' || GeometryType(geom) || ' ' || ST_Area(geom) FROM " + SCHEMA + ".m"));
    }
}
