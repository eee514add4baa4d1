// Replacement of iox-wkf's GeoPackageWriter (ch.interlis:iox-wkf), which no registry reachable
// here serves: writes objects into a new table of a GeoPackage (sqlite-jdbc), creating the file
// with its core tables when new and registering the table with its SRS; geometries as GeoPackage
// geometry blobs (header plus WKB, JTS).
package ch.interlis.ioxwkf.gpkg;

import ch.interlis.iom.IomObject;
import ch.interlis.iox.IoxEvent;
import ch.interlis.iox.IoxException;
import ch.interlis.iox.IoxWriter;
import ch.interlis.iox_j.EndTransferEvent;
import ch.interlis.iox_j.ObjectEvent;
import ch.interlis.iox_j.jts.Iox2jts;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.io.ByteOrderValues;
import org.locationtech.jts.io.WKBWriter;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Opens or creates the file in the constructor with autocommit off, so rows are committed only
 * when an EndTransferEvent or flush arrives. The table is built lazily, on the first ObjectEvent
 * or, if there is none, empty at EndTransferEvent, using the setter values at that moment, so
 * setAttributes, setGeometryAttribute and setSrsId must come before the first write. Columns
 * follow setAttributes, or else the first object's attribute order, with the geometry attribute
 * appended when absent. A column named fid in any case becomes the integer key, the geometry
 * column is typed GEOMETRY and every other column TEXT. Each object's values are bound as strings
 * and its geometry as a blob stamped with srsId.
 */
public class GeoPackageWriter implements IoxWriter {
    private static final String WGS84 = "GEOGCS[\"WGS 84\",DATUM[\"WGS_1984\",SPHEROID[\"WGS 84\",6378137,"
            + "298.257223563,AUTHORITY[\"EPSG\",\"7030\"]],AUTHORITY[\"EPSG\",\"6326\"]],PRIMEM[\"Greenwich\",0,"
            + "AUTHORITY[\"EPSG\",\"8901\"]],UNIT[\"degree\",0.0174532925199433,AUTHORITY[\"EPSG\",\"9122\"]],"
            + "AUTHORITY[\"EPSG\",\"4326\"]]";

    private final String tableName;
    private final Connection connection;
    private String[] attributes;
    private String geometryAttribute;
    private int srsId = -1;
    private List<String> columns;
    private PreparedStatement insert;

    public GeoPackageWriter(File file, String tableName) throws IoxException {
        this.tableName = tableName;
        try {
            boolean isNew = file.length() == 0;
            connection = DriverManager.getConnection("jdbc:sqlite:" + file.getPath());
            try (Statement statement = connection.createStatement()) {
                if (isNew) {
                    statement.execute("PRAGMA application_id = 1196444487");
                    statement.execute("PRAGMA user_version = 10200");
                }
                connection.setAutoCommit(false);
                statement.execute("CREATE TABLE IF NOT EXISTS gpkg_spatial_ref_sys (srs_name TEXT NOT NULL, "
                        + "srs_id INTEGER NOT NULL PRIMARY KEY, organization TEXT NOT NULL, "
                        + "organization_coordsys_id INTEGER NOT NULL, definition TEXT NOT NULL, description TEXT)");
                statement.execute("CREATE TABLE IF NOT EXISTS gpkg_contents (table_name TEXT NOT NULL PRIMARY KEY, "
                        + "data_type TEXT NOT NULL, identifier TEXT UNIQUE, description TEXT DEFAULT '', "
                        + "last_change DATETIME NOT NULL DEFAULT (strftime('%Y-%m-%dT%H:%M:%fZ','now')), "
                        + "min_x DOUBLE, min_y DOUBLE, max_x DOUBLE, max_y DOUBLE, srs_id INTEGER, "
                        + "CONSTRAINT fk_gc_r_srs_id FOREIGN KEY (srs_id) REFERENCES gpkg_spatial_ref_sys(srs_id))");
                statement.execute("CREATE TABLE IF NOT EXISTS gpkg_geometry_columns (table_name TEXT NOT NULL, "
                        + "column_name TEXT NOT NULL, geometry_type_name TEXT NOT NULL, srs_id INTEGER NOT NULL, "
                        + "z TINYINT NOT NULL, m TINYINT NOT NULL, "
                        + "CONSTRAINT pk_geom_cols PRIMARY KEY (table_name, column_name), "
                        + "CONSTRAINT uk_gc_table_name UNIQUE (table_name), "
                        + "CONSTRAINT fk_gc_tn FOREIGN KEY (table_name) REFERENCES gpkg_contents(table_name), "
                        + "CONSTRAINT fk_gc_srs FOREIGN KEY (srs_id) REFERENCES gpkg_spatial_ref_sys (srs_id))");
            }
            addSrs("Undefined cartesian SRS", -1, "NONE", "undefined",
                    "undefined cartesian coordinate reference system");
            addSrs("Undefined geographic SRS", 0, "NONE", "undefined",
                    "undefined geographic coordinate reference system");
            addSrs("WGS 84 geodetic", 4326, "EPSG", WGS84,
                    "longitude/latitude coordinates in decimal degrees on the WGS 84 spheroid");
        } catch (SQLException exception) {
            throw new IoxException("Cannot open GeoPackage " + file + ": " + exception.getMessage(), exception);
        }
    }

    private void addSrs(String name, int id, String organization, String definition, String description)
            throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement("INSERT OR IGNORE INTO gpkg_spatial_ref_sys "
                + "(srs_name, srs_id, organization, organization_coordsys_id, definition, description) "
                + "VALUES (?, ?, ?, ?, ?, ?)")) {
            statement.setString(1, name);
            statement.setInt(2, id);
            statement.setString(3, organization);
            statement.setInt(4, id);
            statement.setString(5, definition);
            statement.setString(6, description);
            statement.executeUpdate();
        }
    }

    /** All columns in order, the geometry column included. */
    public void setAttributes(String[] names) {
        attributes = names;
    }

    public void setGeometryAttribute(String name) {
        geometryAttribute = name;
    }

    /** The SRS of the geometry column. */
    public void setSrsId(int srsId) {
        this.srsId = srsId;
    }

    @Override
    public void write(IoxEvent event) throws IoxException {
        try {
            if (event instanceof ObjectEvent objectEvent) {
                IomObject object = objectEvent.getIomObject();
                if (insert == null) {
                    createTable(object);
                }
                for (int i = 0; i < columns.size(); i++) {
                    String name = columns.get(i);
                    IomObject geometry = name.equals(geometryAttribute) ? object.getattrobj(name, 0) : null;
                    if (geometry != null) {
                        insert.setBytes(i + 1, blob(Iox2jts.toJts(geometry)));
                    } else {
                        insert.setString(i + 1, object.getattrvalue(name));
                    }
                }
                insert.executeUpdate();
            } else if (event instanceof EndTransferEvent) {
                if (insert == null) {
                    createTable(null);
                }
                connection.commit();
            }
        } catch (SQLException exception) {
            throw new IoxException("Cannot write table " + tableName + ": " + exception.getMessage(), exception);
        }
    }

    private void createTable(IomObject first) throws SQLException {
        columns = new ArrayList<>();
        if (attributes != null) {
            columns.addAll(Arrays.asList(attributes));
        } else if (first != null) {
            for (int i = 0; i < first.getattrcount(); i++) {
                columns.add(first.getattrname(i));
            }
        }
        if (geometryAttribute != null && !columns.contains(geometryAttribute)) {
            columns.add(geometryAttribute);
        }
        String fid = columns.stream().filter(column -> column.equalsIgnoreCase("fid")).findFirst().orElse("fid");
        StringBuilder create = new StringBuilder("CREATE TABLE " + quote(tableName) + " (" + quote(fid)
                + " INTEGER PRIMARY KEY AUTOINCREMENT");
        StringBuilder names = new StringBuilder();
        StringBuilder values = new StringBuilder();
        for (String column : columns) {
            if (!column.equals(fid)) {
                create.append(", ").append(quote(column)).append(column.equals(geometryAttribute) ? " GEOMETRY" : " TEXT");
            }
            names.append(names.length() == 0 ? "" : ", ").append(quote(column));
            values.append(values.length() == 0 ? "?" : ", ?");
        }
        create.append(")");
        try (Statement statement = connection.createStatement()) {
            statement.execute(create.toString());
        }
        if (geometryAttribute != null) {
            addSrs("EPSG:" + srsId, srsId, "EPSG", "undefined", null);
        }
        try (PreparedStatement contents = connection.prepareStatement(
                "INSERT INTO gpkg_contents (table_name, data_type, identifier, srs_id) VALUES (?, ?, ?, ?)")) {
            contents.setString(1, tableName);
            contents.setString(2, geometryAttribute != null ? "features" : "attributes");
            contents.setString(3, tableName);
            contents.setObject(4, geometryAttribute != null ? srsId : null);
            contents.executeUpdate();
        }
        if (geometryAttribute != null) {
            try (PreparedStatement geometryColumns = connection.prepareStatement("INSERT INTO gpkg_geometry_columns "
                    + "(table_name, column_name, geometry_type_name, srs_id, z, m) VALUES (?, ?, 'GEOMETRY', ?, 2, 0)")) {
                geometryColumns.setString(1, tableName);
                geometryColumns.setString(2, geometryAttribute);
                geometryColumns.setInt(3, srsId);
                geometryColumns.executeUpdate();
            }
        }
        insert = connection.prepareStatement("INSERT INTO " + quote(tableName)
                + (columns.isEmpty() ? " DEFAULT VALUES" : " (" + names + ") VALUES (" + values + ")"));
    }

    private static String quote(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /** "GP", version 0, flags (little-endian, no envelope), srs_id, then WKB (ISO type codes for Z). */
    private byte[] blob(Geometry geometry) {
        boolean hasZ = !Double.isNaN(geometry.getCoordinate().getZ());
        byte[] wkb = new WKBWriter(hasZ ? 3 : 2, ByteOrderValues.LITTLE_ENDIAN).write(geometry);
        ByteBuffer blob = ByteBuffer.allocate(8 + wkb.length).order(ByteOrder.LITTLE_ENDIAN);
        blob.put((byte) 'G').put((byte) 'P').put((byte) 0).put((byte) 1).putInt(srsId).put(wkb);
        if (hasZ) {
            blob.position(8);
            isoZ(blob);
        }
        return blob.array();
    }

    /** JTS marks Z by the flag 0x80000000 in each type code; ISO WKB adds 1000 instead. */
    private static void isoZ(ByteBuffer wkb) {
        int type = wkb.getInt(wkb.position() + 1) & 0xFF;
        wkb.putInt(wkb.position() + 1, type + 1000);
        wkb.position(wkb.position() + 5);
        if (type == 1) {
            wkb.position(wkb.position() + 24);
        } else if (type == 2) {
            wkb.position(wkb.position() + 4 + 24 * wkb.getInt(wkb.position()));
        } else if (type == 3) {
            int rings = wkb.getInt();
            for (int i = 0; i < rings; i++) {
                wkb.position(wkb.position() + 4 + 24 * wkb.getInt(wkb.position()));
            }
        } else {
            int parts = wkb.getInt();
            for (int i = 0; i < parts; i++) {
                isoZ(wkb);
            }
        }
    }

    @Override
    public void flush() throws IoxException {
        try {
            connection.commit();
        } catch (SQLException exception) {
            throw new IoxException(exception);
        }
    }

    @Override
    public void close() throws IoxException {
        try {
            connection.close();
        } catch (SQLException exception) {
            throw new IoxException(exception);
        }
    }
}
