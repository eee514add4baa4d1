// Replacement of iox-wkf's GeoPackageReader (ch.interlis:iox-wkf), which no registry reachable
// here serves: reads the rows of one GeoPackage table (sqlite-jdbc) as objects, the geometry
// column decoded from GeoPackage geometry blobs (header plus WKB, JTS).
package ch.interlis.ioxwkf.gpkg;

import ch.interlis.iom.IomObject;
import ch.interlis.iom_j.Iom_jObject;
import ch.interlis.iox.IoxEvent;
import ch.interlis.iox.IoxException;
import ch.interlis.iox.IoxReader;
import ch.interlis.iox_j.EndBasketEvent;
import ch.interlis.iox_j.EndTransferEvent;
import ch.interlis.iox_j.ObjectEvent;
import ch.interlis.iox_j.StartBasketEvent;
import ch.interlis.iox_j.StartTransferEvent;
import ch.interlis.iox_j.jts.Jts2iox;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.io.ParseException;
import org.locationtech.jts.io.WKBReader;
import org.sqlite.SQLiteConfig;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;

public class GeoPackageReader implements IoxReader {
    private static final int[] ENVELOPE_SIZES = {0, 32, 48, 48, 64};

    private final String tableName;
    private final Connection connection;
    private final WKBReader wkbReader = new WKBReader();
    private String geometryColumn;
    private int srsId = -1;
    private ResultSet rows;
    private int state;

    public GeoPackageReader(File file, String tableName) throws IoxException {
        this.tableName = tableName;
        if (!file.isFile()) {
            throw new IoxException("GeoPackage file " + file + " not found");
        }
        try {
            SQLiteConfig config = new SQLiteConfig();
            config.setReadOnly(true);
            connection = DriverManager.getConnection("jdbc:sqlite:" + file.getPath(), config.toProperties());
        } catch (SQLException exception) {
            throw new IoxException("Cannot open GeoPackage " + file + ": " + exception.getMessage(), exception);
        }
        boolean found;
        try {
            found = exists("SELECT 1 FROM sqlite_master WHERE type IN ('table', 'view') AND name = ?", tableName);
            if (found) {
                if (exists("SELECT 1 FROM sqlite_master WHERE type = 'table' AND name = ?", "gpkg_geometry_columns")) {
                    try (PreparedStatement query = connection.prepareStatement(
                            "SELECT column_name, srs_id FROM gpkg_geometry_columns WHERE table_name = ?")) {
                        query.setString(1, tableName);
                        try (ResultSet result = query.executeQuery()) {
                            if (result.next()) {
                                geometryColumn = result.getString(1);
                                srsId = result.getInt(2);
                            }
                        }
                    }
                }
                String table = "\"" + tableName.replace("\"", "\"\"") + "\"";
                rows = connection.createStatement().executeQuery("SELECT rowid, * FROM " + table + " ORDER BY rowid");
            }
        } catch (SQLException exception) {
            close();
            throw new IoxException("Cannot read table " + tableName + ": " + exception.getMessage(), exception);
        }
        if (!found) {
            close();
            throw new IoxException("Table " + tableName + " not found in GeoPackage " + file);
        }
    }

    private boolean exists(String sql, String name) throws SQLException {
        try (PreparedStatement query = connection.prepareStatement(sql)) {
            query.setString(1, name);
            try (ResultSet result = query.executeQuery()) {
                return result.next();
            }
        }
    }

    /** The srs_id of the table's geometry column, or -1 when it has none. */
    public int getSrsId() {
        return srsId;
    }

    @Override
    public IoxEvent read() throws IoxException {
        switch (state) {
            case 0:
                state = 1;
                return new StartTransferEvent();
            case 1:
                state = 2;
                return new StartBasketEvent(tableName, "b1");
            case 2:
                try {
                    if (rows.next()) {
                        return new ObjectEvent(object());
                    }
                } catch (SQLException exception) {
                    throw new IoxException("Cannot read table " + tableName + ": " + exception.getMessage(), exception);
                }
                state = 3;
                return new EndBasketEvent();
            case 3:
                state = 4;
                return new EndTransferEvent();
            default:
                return null;
        }
    }

    private IomObject object() throws SQLException, IoxException {
        IomObject object = new Iom_jObject(tableName, rows.getString(1));
        for (int i = 2; i <= rows.getMetaData().getColumnCount(); i++) {
            String name = rows.getMetaData().getColumnName(i);
            Object value = rows.getObject(i);
            if (value instanceof byte[] blob) {
                if (name.equalsIgnoreCase(geometryColumn)) {
                    Geometry geometry = geometry(blob);
                    if (geometry != null && !geometry.isEmpty()) {
                        object.addattrobj(name, Jts2iox.toIox(geometry));
                    }
                }
            } else if (value != null) {
                object.setattrvalue(name, rows.getString(i));
            }
        }
        return object;
    }

    private Geometry geometry(byte[] blob) throws IoxException {
        int envelope = blob.length >= 8 ? (blob[3] >> 1) & 7 : -1;
        if (blob.length < 8 || blob[0] != 'G' || blob[1] != 'P' || envelope >= ENVELOPE_SIZES.length) {
            throw new IoxException("Table " + tableName + ": no GeoPackage geometry blob in " + geometryColumn);
        }
        if ((blob[3] & 0x10) != 0) {
            return null;
        }
        try {
            return wkbReader.read(Arrays.copyOfRange(blob, 8 + ENVELOPE_SIZES[envelope], blob.length));
        } catch (ParseException exception) {
            throw new IoxException("Table " + tableName + ": invalid WKB in " + geometryColumn, exception);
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
