/*
 * Lists a GeoPackage's feature tables over a SQLite JDBC connection, then streams each table
 * through GeoPackageReader into a ShapeWriter at "<table>.shp" in the created output directory.
 * Gpkg2DxfEngine uses featureTables as well. Each table's reader is closed in a finally block even
 * when writing fails.
 */
package ch.so.agi.gretl.internal.ioxwkf;

import ch.interlis.iox.IoxEvent;
import ch.interlis.iox.IoxWriter;
import ch.interlis.iox_j.EndTransferEvent;
import ch.interlis.ioxwkf.gpkg.GeoPackageReader;
import ch.so.agi.gretl.internal.shapefile.ShapeWriter;

import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

/** Writes one Shapefile per feature table of a GeoPackage. */
public final class Gpkg2ShpEngine {
    public record Gpkg2ShpRequest(Path dataFile, Path outputDir) {
    }

    public void convert(Gpkg2ShpRequest request) throws Exception {
        List<String> tables = featureTables(request.dataFile());
        Files.createDirectories(request.outputDir());
        for (String table : tables) {
            GeoPackageReader reader = new GeoPackageReader(request.dataFile().toFile(), table);
            try {
                IoxWriter writer = new ShapeWriter(request.outputDir().resolve(table + ".shp").toFile(), null);
                IoxEvent event;
                // The do-while hands every event to the writer, including the EndTransferEvent
                // that ends the loop, before the writer is closed.
                do {
                    event = reader.read();
                    writer.write(event);
                } while (!(event instanceof EndTransferEvent));
                writer.close();
            } finally {
                reader.close();
            }
        }
    }

    /** The tables that gpkg_contents lists as features, by name; a missing file is an error, not a new file. */
    static List<String> featureTables(Path gpkg) throws Exception {
        // A directory or an absent path fails here with NoSuchFileException.
        if (!Files.isRegularFile(gpkg)) {
            throw new NoSuchFileException(gpkg.toString(), null, "GeoPackage not found");
        }
        List<String> tables = new ArrayList<>();
        // The path is appended to "jdbc:sqlite:" as it is; table names come back in name order,
        // filtered by the data_type bound as a parameter.
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + gpkg);
                PreparedStatement statement = connection.prepareStatement(
                        "SELECT table_name FROM gpkg_contents WHERE data_type = ? ORDER BY table_name")) {
            statement.setString(1, "features");
            try (ResultSet result = statement.executeQuery()) {
                while (result.next()) {
                    tables.add(result.getString(1));
                }
            }
        }
        return tables;
    }
}
