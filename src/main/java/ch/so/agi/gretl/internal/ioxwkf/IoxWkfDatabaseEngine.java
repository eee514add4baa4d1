/*
 * Moves data between files and PostgreSQL tables with the INTERLIS IOX readers and writers. Each
 * public method runs its work through transaction, which owns one JDBC connection with autocommit
 * off, commits on success, and rolls back and rethrows on any exception. Imports pass a reader to
 * insert, which maps each record's attributes to the columns found by table and sends batched
 * INSERTs built by insertSql. Exports call write, which selects the columns and emits one transfer
 * with one basket of objects to a writer. JSON import bypasses both and stores each JSON value in
 * a single column.
 */
package ch.so.agi.gretl.internal.ioxwkf;

import ch.ehi.basics.settings.Settings;
import ch.interlis.iom.IomObject;
import ch.interlis.iom_j.Iom_jObject;
import ch.interlis.iom_j.csv.CsvReader;
import ch.interlis.iom_j.csv.CsvWriter;
import ch.interlis.iox.IoxEvent;
import ch.interlis.iox.IoxReader;
import ch.interlis.iox.IoxWriter;
import ch.interlis.iox_j.EndBasketEvent;
import ch.interlis.iox_j.EndTransferEvent;
import ch.interlis.iox_j.ObjectEvent;
import ch.interlis.iox_j.StartBasketEvent;
import ch.interlis.iox_j.StartTransferEvent;
import ch.interlis.iox_j.jts.Iox2jts;
import ch.interlis.iox_j.jts.Jts2iox;
import ch.interlis.ioxwkf.gpkg.GeoPackageReader;
import ch.interlis.ioxwkf.gpkg.GeoPackageWriter;
import ch.so.agi.gretl.internal.shapefile.ShapeReader;
import ch.so.agi.gretl.internal.shapefile.ShapeWriter;
import ch.so.agi.gretl.internal.sql.DatabaseSpec;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.io.WKBReader;
import org.locationtech.jts.io.WKBWriter;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/** Moves CSV, JSON, GeoPackage and Shapefile data into and out of database tables. */
public final class IoxWkfDatabaseEngine {
    /**
     * Batch and fetch size when the request leaves them null or at zero or below, and the fixed
     * batch size of the JSON import.
     */
    private static final int DEFAULT_SIZE = 5000;
    private static final String DBTOOLS = "ch.interlis.ioxwkf.dbtools.";

    public record CsvImportRequest(DatabaseSpec database, Path dataFile, String tableName,
            boolean firstLineIsHeader, String valueDelimiter, String valueSeparator, String schemaName,
            String encoding, Integer batchSize) {
    }

    public record CsvExportRequest(DatabaseSpec database, Path dataFile, String tableName,
            boolean firstLineIsHeader, String valueDelimiter, String valueSeparator, String schemaName,
            List<String> attributes, String encoding) {
    }

    public record JsonImportRequest(DatabaseSpec database, Path jsonFile, String qualifiedTableName,
            String columnName, boolean deleteAllRows) {
    }

    public record GpkgImportRequest(DatabaseSpec database, Path dataFile, String srcTableName,
            String dstTableName, String schemaName, Integer batchSize, Integer fetchSize) {
    }

    public record GpkgExportRequest(DatabaseSpec database, Path dataFile, List<String> srcTableNames,
            List<String> dstTableNames, String schemaName, Integer batchSize, Integer fetchSize) {
    }

    public record ShpImportRequest(DatabaseSpec database, Path dataFile, String tableName,
            String schemaName, String encoding, Integer batchSize) {
    }

    public record ShpExportRequest(DatabaseSpec database, Path dataFile, String tableName,
            String schemaName, String encoding) {
    }

    public void importCsv(CsvImportRequest request) throws Exception {
        Settings settings = csvSettings(request.firstLineIsHeader(), request.valueDelimiter(),
                request.valueSeparator(), request.encoding());
        // Without a header line the CSV attributes are matched to table columns by position, attr0
        // to the first column; with one they are matched by name.
        transaction(request.database(), c -> insert(c, table(c, request.schemaName(), request.tableName()),
                new CsvReader(request.dataFile().toFile(), settings), !request.firstLineIsHeader(),
                request.batchSize()));
    }

    public void exportCsv(CsvExportRequest request) throws Exception {
        Settings settings = csvSettings(request.firstLineIsHeader(), request.valueDelimiter(),
                request.valueSeparator(), request.encoding());
        transaction(request.database(), c -> {
            Table table = table(c, request.schemaName(), request.tableName());
            // A null or empty attribute list exports all table columns in table order; with iox
            // off every value, geometry included, is written as the text the database returns.
            List<String> columns = request.attributes() == null || request.attributes().isEmpty()
                    ? table.columns() : request.attributes();
            CsvWriter writer = new CsvWriter(request.dataFile().toFile(), settings);
            writer.setAttributes(columns.toArray(String[]::new));
            write(c, table, columns, null, false, writer);
            return null;
        });
    }

    public int importJson(JsonImportRequest request) throws Exception {
        JsonNode document = new ObjectMapper().readTree(request.jsonFile().toFile());
        List<JsonNode> rows = new ArrayList<>();
        // A top-level array gives one row per element; any other JSON value becomes a single row.
        if (document.isArray()) {
            document.forEach(rows::add);
        } else {
            rows.add(document);
        }
        // Each dot-separated part is quoted on its own, so "s.t" becomes "s"."t"; a single name
        // part can therefore hold no dot.
        String table = Arrays.stream(request.qualifiedTableName().split("\\."))
                .map(IoxWkfDatabaseEngine::quote).collect(Collectors.joining("."));
        return transaction(request.database(), c -> {
            if (request.deleteAllRows()) {
                try (Statement statement = c.createStatement()) {
                    statement.executeUpdate("DELETE FROM " + table);
                }
            }
            try (PreparedStatement insert = c.prepareStatement(
                    "INSERT INTO " + table + " (" + quote(request.columnName()) + ") VALUES (?)")) {
                int pending = 0;
                for (JsonNode row : rows) {
                    // Each row is bound as its JSON text written out again by Jackson, so the
                    // formatting of the source file is not kept.
                    insert.setObject(1, row.toString(), Types.OTHER);
                    insert.addBatch();
                    // Every 5000 rows go out as one batch, and the executeBatch after the loop
                    // sends the rest; 12000 rows give batches of 5000, 5000 and 2000.
                    if (++pending == DEFAULT_SIZE) {
                        insert.executeBatch();
                        pending = 0;
                    }
                }
                insert.executeBatch();
            }
            // The returned count is the number of JSON values inserted, known before the insert
            // runs.
            return rows.size();
        });
    }

    public void importGpkg(GpkgImportRequest request) throws Exception {
        transaction(request.database(), c -> insert(c, table(c, request.schemaName(), request.dstTableName()),
                new GeoPackageReader(request.dataFile().toFile(), request.srcTableName()), false,
                request.batchSize()));
    }

    public void exportGpkg(GpkgExportRequest request) throws Exception {
        // Source and target names are paired by index, so the lengths are checked before any
        // connection is opened.
        if (request.srcTableNames().size() != request.dstTableNames().size()) {
            throw new IllegalArgumentException("srcTableName and dstTableName must have the same size");
        }
        transaction(request.database(), c -> {
            for (int i = 0; i < request.srcTableNames().size(); i++) {
                Table table = table(c, request.schemaName(), request.srcTableNames().get(i));
                // Every pair writes into the same GeoPackage file, each pair into its own target
                // table.
                GeoPackageWriter writer = new GeoPackageWriter(request.dataFile().toFile(),
                        request.dstTableNames().get(i));
                writer.setAttributes(table.columns().toArray(String[]::new));
                // Without a geometry column the table is written as attributes only.
                if (table.geometry() != null) {
                    writer.setGeometryAttribute(table.geometry());
                    writer.setSrsId(table.srid());
                }
                write(c, table, table.columns(), request.fetchSize(), true, writer);
            }
            return null;
        });
    }

    public void importShp(ShpImportRequest request) throws Exception {
        transaction(request.database(), c -> insert(c, table(c, request.schemaName(), request.tableName()),
                new ShapeReader(request.dataFile().toFile(), request.encoding()), false, request.batchSize()));
    }

    public void exportShp(ShpExportRequest request) throws Exception {
        transaction(request.database(), c -> {
            Table table = table(c, request.schemaName(), request.tableName());
            // Shapefile export always writes every table column, with the geometry converted
            // through WKB.
            write(c, table, table.columns(), null, true,
                    new ShapeWriter(request.dataFile().toFile(), request.encoding()));
            return null;
        });
    }

    private interface Work<T> {
        T run(Connection connection) throws Exception;
    }

    /**
     * On any exception from the work the connection is rolled back before the same exception is
     * rethrown; try-with-resources closes the connection in both cases.
     */
    private static <T> T transaction(DatabaseSpec database, Work<T> work) throws Exception {
        try (Connection connection = DriverManager.getConnection(database.jdbcUrl(), database.user(),
                database.password())) {
            connection.setAutoCommit(false);
            try {
                T result = work.run(connection);
                connection.commit();
                return result;
            } catch (Exception e) {
                connection.rollback();
                throw e;
            }
        }
    }

    private static Settings csvSettings(boolean header, String delimiter, String separator, String encoding) {
        Settings settings = new Settings();
        settings.setValue(DBTOOLS + "firstLine", header ? "header" : "data");
        settings.setValue(DBTOOLS + "valueDelimiter", delimiter);
        settings.setValue(DBTOOLS + "valueSeparator", separator);
        settings.setValue("ch.interlis.iom_j.csv.encoding", encoding);
        return settings;
    }

    /** Quotes a name as an SQL identifier. */
    private static String quote(String name) {
        // Embedded double quotes are doubled, so a"b becomes "a""b" and any text stays one
        // identifier.
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    private static int size(Integer size) {
        // null, 0 or -3 give 5000; 200 stays 200.
        return size == null || size <= 0 ? DEFAULT_SIZE : size;
    }

    /**
     * A table's columns in ordinal order and its geometry column (null when none) with its SRID,
     * whether its type is a multi type and whether it has a third dimension.
     */
    private record Table(String name, String quotedName, List<String> columns, String geometry, int srid, boolean multi,
            boolean z) {
        /** The column an attribute goes to: by position for attr0, attr1, ..., else by name. */
        String column(String attribute, boolean byPosition) {
            // The pattern caps the digits at nine so parseInt cannot overflow; "attr2" selects the
            // third column, while a non-matching name or an index past the last column gives null
            // and the attribute is dropped.
            if (byPosition) {
                int index = attribute.matches("attr\\d{1,9}") ? Integer.parseInt(attribute.substring(4)) : -1;
                return index >= 0 && index < columns.size() ? columns.get(index) : null;
            }
            // An exact match wins; otherwise the first column equal ignoring case is used, so
            // attribute "NAME" reaches column "name".
            return columns.stream().filter(attribute::equals).findFirst()
                    .or(() -> columns.stream().filter(attribute::equalsIgnoreCase).findFirst()).orElse(null);
        }
    }

    private static Table table(Connection c, String schema, String name) throws Exception {
        // Without a schema the bare name is resolved by the connection's search path, and the
        // geometry lookup below uses current_schema() in its place.
        String quotedName = schema == null ? quote(name) : quote(schema) + "." + quote(name);
        List<String> columns = new ArrayList<>();
        try (Statement statement = c.createStatement();
                ResultSet rs = statement.executeQuery("SELECT * FROM " + quotedName + " LIMIT 0")) {
            ResultSetMetaData meta = rs.getMetaData();
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                columns.add(meta.getColumnName(i));
            }
        }
        // Without PostGIS there is no geometry_columns and so no geometry column.
        try (Statement statement = c.createStatement();
                ResultSet rs = statement.executeQuery("SELECT to_regclass('geometry_columns') IS NULL")) {
            // to_regclass yields null when no relation named geometry_columns is visible, which
            // makes this query return true.
            if (rs.next() && rs.getBoolean(1)) {
                return new Table(name, quotedName, columns, null, 0, false, false);
            }
        }
        try (PreparedStatement query = c.prepareStatement("SELECT f_geometry_column, srid, type LIKE 'MULTI%',"
                + " coord_dimension > 2 FROM geometry_columns"
                + " WHERE f_table_schema = coalesce(?, current_schema()) AND f_table_name = ?"
                + " ORDER BY f_geometry_column")) {
            query.setString(1, schema);
            query.setString(2, name);
            try (ResultSet rs = query.executeQuery()) {
                // When a table has several geometry columns, only the first by name is used.
                return rs.next() ? new Table(name, quotedName, columns, rs.getString(1), rs.getInt(2), rs.getBoolean(3),
                        rs.getBoolean(4)) : new Table(name, quotedName, columns, null, 0, false, false);
            }
        }
    }

    /** Inserts every object of the reader into the table; the reader is closed at the end. */
    private static Object insert(Connection c, Table table, IoxReader reader, boolean byPosition,
            Integer batchSize) throws Exception {
        try {
            PreparedStatement insert = null;
            String statementSql = null;
            int pending = 0;
            // Events other than objects, such as basket starts and ends, are skipped; reading
            // stops at the end of the transfer.
            for (IoxEvent event = reader.read(); !(event instanceof EndTransferEvent); event = reader.read()) {
                if (!(event instanceof ObjectEvent objectEvent)) {
                    continue;
                }
                IomObject object = objectEvent.getIomObject();
                Map<String, Object> values = new LinkedHashMap<>();
                for (int i = 0; i < object.getattrcount(); i++) {
                    String attribute = object.getattrname(i);
                    // An attribute holding a structured value is treated as geometry and stored in
                    // the table's geometry column whatever its name; when the table has none, that
                    // attribute matches neither branch and is dropped.
                    IomObject geometry = object.getattrobj(attribute, 0);
                    if (geometry != null && table.geometry() != null) {
                        // The WKB keeps a Z; insertSql fits it to the column's dimension.
                        Geometry jts = Iox2jts.toJts(geometry);
                        // Z is judged from the first coordinate only; a NaN Z there gives a 2D
                        // WKB.
                        boolean z = jts.getCoordinate() != null && !Double.isNaN(jts.getCoordinate().getZ());
                        values.putIfAbsent(table.geometry(), new WKBWriter(z ? 3 : 2).write(jts));
                    } else if (geometry == null && table.column(attribute, byPosition) != null) {
                        // putIfAbsent keeps the first attribute that maps to a column, so a later
                        // one for the same column is ignored.
                        values.putIfAbsent(table.column(attribute, byPosition), object.getattrvalue(attribute));
                    }
                }
                String sql = insertSql(table, values);
                // A record with a different set of columns needs another INSERT, so the pending
                // batch of the old statement is sent first, which keeps rows in read order. A CSV
                // row with an empty field lacks that attribute, for example, and so switches
                // statements.
                if (!sql.equals(statementSql)) {
                    if (insert != null) {
                        insert.executeBatch();
                        insert.close();
                    }
                    insert = c.prepareStatement(sql);
                    statementSql = sql;
                    pending = 0;
                }
                int index = 1;
                for (Object value : values.values()) {
                    if (value instanceof byte[] wkb) {
                        insert.setBytes(index++, wkb);
                    } else {
                        insert.setObject(index++, value, Types.OTHER);
                    }
                }
                insert.addBatch();
                // With batchSize 1000, the 1000th record of a statement sends the batch and the
                // count restarts; the count also restarts when the statement changes.
                if (++pending == size(batchSize)) {
                    insert.executeBatch();
                    pending = 0;
                }
            }
            // insert stays null when the reader yields no objects, so an empty input sends
            // nothing.
            if (insert != null) {
                insert.executeBatch();
                insert.close();
            }
            return null;
        } finally {
            reader.close();
        }
    }

    /**
     * The INSERT for the given column values; a WKB value (byte[]) goes through ST_GeomFromWKB and
     * ST_Force3D or ST_Force2D after the column's dimension, and through ST_Multi as well when the
     * geometry column has a multi type.
     */
    private static String insertSql(Table table, Map<String, Object> values) {
        if (values.isEmpty()) {
            // A record with no mapped value still inserts a row, filled with column defaults.
            return "INSERT INTO " + table.quotedName() + " DEFAULT VALUES";
        }
        // For srid 2056 on a 2D multi column a WKB value becomes
        // ST_Multi(ST_Force2D(ST_GeomFromWKB(?, 2056))); other values are plain ? parameters, in
        // the same order as the column list.
        String wkb = (table.z() ? "ST_Force3D(" : "ST_Force2D(") + "ST_GeomFromWKB(?, " + table.srid() + "))";
        return "INSERT INTO " + table.quotedName() + " (" + values.keySet().stream().map(IoxWkfDatabaseEngine::quote)
                .collect(Collectors.joining(", ")) + ") VALUES (" + values.values().stream()
                .map(value -> value instanceof byte[] ? table.multi() ? "ST_Multi(" + wkb + ")" : wkb : "?")
                .collect(Collectors.joining(", ")) + ")";
    }

    /**
     * Writes the given columns of every row of the table; with {@code iox} the geometry column as an
     * IOX geometry, else every column as text. The writer is closed at the end.
     */
    private static void write(Connection c, Table table, List<String> columns, Integer fetchSize, boolean iox,
            IoxWriter writer) throws Exception {
        try (Statement statement = c.createStatement()) {
            // A null or non-positive fetch size becomes 5000.
            statement.setFetchSize(size(fetchSize));
            // In iox mode the geometry column is read as WKB through ST_AsBinary and turned back
            // into an IOX geometry below.
            String select = columns.stream()
                    .map(column -> iox && column.equals(table.geometry()) ? "ST_AsBinary(" + quote(column) + ")"
                            : quote(column))
                    .collect(Collectors.joining(", "));
            try (ResultSet rs = statement.executeQuery("SELECT " + select + " FROM " + table.quotedName())) {
                writer.write(new StartTransferEvent());
                // All rows go into one basket named after the table with id b1, and each object's
                // id is its row number counted from 1.
                writer.write(new StartBasketEvent(table.name(), "b1"));
                for (int row = 1; rs.next(); row++) {
                    Iom_jObject object = new Iom_jObject(table.name(), String.valueOf(row));
                    for (int i = 0; i < columns.size(); i++) {
                        String column = columns.get(i);
                        if (iox && column.equals(table.geometry())) {
                            byte[] wkb = rs.getBytes(i + 1);
                            Geometry geometry = wkb == null ? null : new WKBReader().read(wkb);
                            // An empty geometry is written as none.
                            if (geometry != null && !geometry.isEmpty()) {
                                object.addattrobj(column, Jts2iox.toIox(geometry));
                            }
                        } else {
                            // Other columns are written as the driver's text form of the value.
                            object.setattrvalue(column, rs.getString(i + 1));
                        }
                    }
                    writer.write(new ObjectEvent(object));
                }
                writer.write(new EndBasketEvent());
                writer.write(new EndTransferEvent());
            }
        } finally {
            // The writer is closed even when the query or a write fails.
            writer.close();
        }
    }
}
