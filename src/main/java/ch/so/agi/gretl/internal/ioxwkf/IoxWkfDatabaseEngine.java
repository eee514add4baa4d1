package ch.so.agi.gretl.internal.ioxwkf;

import ch.so.agi.gretl.internal.sql.DatabaseSpec;

import java.nio.file.Path;
import java.util.List;

/** Moves CSV, JSON, GeoPackage and Shapefile data into and out of database tables. */
public final class IoxWkfDatabaseEngine {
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
        throw new UnsupportedOperationException("not yet written");
    }

    public void exportCsv(CsvExportRequest request) throws Exception {
        throw new UnsupportedOperationException("not yet written");
    }

    public int importJson(JsonImportRequest request) throws Exception {
        throw new UnsupportedOperationException("not yet written");
    }

    public void importGpkg(GpkgImportRequest request) throws Exception {
        throw new UnsupportedOperationException("not yet written");
    }

    public void exportGpkg(GpkgExportRequest request) throws Exception {
        throw new UnsupportedOperationException("not yet written");
    }

    public void importShp(ShpImportRequest request) throws Exception {
        throw new UnsupportedOperationException("not yet written");
    }

    public void exportShp(ShpExportRequest request) throws Exception {
        throw new UnsupportedOperationException("not yet written");
    }
}
