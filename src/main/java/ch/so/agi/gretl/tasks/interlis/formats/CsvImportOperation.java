/*
 * Describes the CsvImport operation, which loads a CSV file into a database table through
 * IoxWkfDatabaseEngine. type() declares nine input fields whose setters fill a Builder, and
 * Builder.build requires a database alias, a CSV file and a table name. Handler.execute converts
 * the alias with FormatTaskSupport.database and the OperationContext, forwards the other values
 * unchanged, including a possibly null batch size, and returns the CSV path.
 */
package ch.so.agi.gretl.tasks.interlis.formats;

import ch.so.agi.gretl.internal.InterlisTaskException;
import ch.so.agi.gretl.internal.formats.FormatTaskSupport;
import ch.so.agi.gretl.internal.ioxwkf.IoxWkfDatabaseEngine;
import ch.so.agi.gretl.runtime.api.ConfigBuilder;
import ch.so.agi.gretl.runtime.api.Fields;
import ch.so.agi.gretl.runtime.api.InputField;
import ch.so.agi.gretl.runtime.api.OperationContext;
import ch.so.agi.gretl.runtime.api.OperationHandler;
import ch.so.agi.gretl.runtime.api.OperationType;
import ch.so.agi.gretl.runtime.api.OutputField;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Function;

/**
 * Operation descriptor for CSV to database table import.
 */
public final class CsvImportOperation {
  /**
   * SYMBOL is the name scripts use, as in the sample task('import', CsvImport).
   */
  public static final String ID = "gretl.csv-import";
  public static final String SYMBOL = "CsvImport";

  private CsvImportOperation() {
  }

  public static OperationType<Request, Result> type() {
    // database and tableName are marked required, and Builder.build also rejects them when null or
    // blank, e.g. database = '' fails with 'database is missing'.
    InputField<Request, String> db = input(
        "database", "text", "Target database alias", true, null,
        "database = 'db'", FormatTaskSupport::text, (builder, value) -> builder.database = value);
    InputField<Request, Path> file = input(
        "dataFile", "path", "CSV file to import", true, null,
        "dataFile = file('data/input.csv')", FormatTaskSupport::path, (builder, value) -> builder.dataFile = value);
    InputField<Request, String> table = input(
        "tableName", "text", "Target table", true, null,
        "tableName = 'colors'", FormatTaskSupport::text, (builder, value) -> builder.tableName = value);
    // The default true is repeated in the Builder initializer, so the first line counts as a
    // header unless a script sets false.
    InputField<Request, Boolean> header = input(
        "firstLineIsHeader", "boolean", "Use first CSV line as header", false, true,
        "firstLineIsHeader = false", FormatTaskSupport::bool, (builder, value) -> builder.firstLineIsHeader = value);
    InputField<Request, String> delimiter = input(
        "valueDelimiter", "text", "CSV quote character", false, null,
        "valueDelimiter = '\"'", FormatTaskSupport::text, (builder, value) -> builder.valueDelimiter = value);
    // The separator has its own converter, FormatTaskSupport::separator; the quote character and
    // encoding use ::text and stay null when unset.
    InputField<Request, String> separator = input(
        "valueSeparator", "text", "CSV field separator", false, null,
        "valueSeparator = ','", FormatTaskSupport::separator, (builder, value) -> builder.valueSeparator = value);
    // schemaName has no default and reaches the engine as null when unset.
    InputField<Request, String> schema = input(
        "schemaName", "text", "Target schema", false, null,
        "schemaName = 'public'", FormatTaskSupport::text, (builder, value) -> builder.schemaName = value);
    InputField<Request, String> encoding = input(
        "encoding", "text", "CSV encoding", false, null,
        "encoding = 'UTF-8'", FormatTaskSupport::text, (builder, value) -> builder.encoding = value);
    // No default, and FormatTaskSupport::integer yields an Integer, so an unset batch size reaches
    // the engine as null rather than a number.
    InputField<Request, Integer> batch = input(
        "batchSize", "integer", "JDBC batch size", false, null,
        "batchSize = 1000", FormatTaskSupport::integer, (builder, value) -> builder.batchSize = value);
    // The output field reports the CSV file that was read, taken from dataFile.
    OutputField<Result, Path> result = Fields.output("file", "path", "Imported CSV file", false, Result::file);

    // The sample script declares no parameter and sets no default task; the CSV path is fixed with
    // file('data/input.csv').
    return new OperationType<>(
        ID, SYMBOL, "Import CSV through iox-wkf", Request.class, Result.class, Builder::new, Handler::new,
        List.of(db, file, table, header, delimiter, separator, schema, encoding, batch), List.of(result),
        "task('import', CsvImport) {\n"
            + "    database = 'db'\n"
            + "    dataFile = file('data/input.csv')\n"
            + "    tableName = 'colors'\n"
            + "}\n");
  }

  /**
   * A null default becomes Optional.empty(), and the BiConsumer is adapted by casting the untyped
   * builder to this class's Builder.
   */
  private static <T> InputField<Request, T> input(String name, String type, String description, boolean required,
      T defaultValue, String example, Function<Object, T> converter,
      BiConsumer<Builder, T> setter) {
    return new InputField<>(name, type, description, required,
        defaultValue == null ? Optional.empty() : Optional.of(defaultValue), List.of(), example,
        converter, (builder, value) -> setter.accept((Builder) builder, value));
  }

  /**
   * No compact constructor: no component needs copying, and batchSize is an Integer so it can stay
   * null.
   */
  public record Request(
      String database,
      Path dataFile,
      String tableName,
      boolean firstLineIsHeader,
      String valueDelimiter,
      String valueSeparator,
      String schemaName,
      String encoding,
      Integer batchSize) {
  }

  public record Result(Path file) {
  }

  public static final class Builder implements ConfigBuilder<Request> {
    private String database;
    private Path dataFile;
    private String tableName;
    /**
     * true unless set, matching the field's declared default.
     */
    private boolean firstLineIsHeader = true;
    private String valueDelimiter;
    private String valueSeparator;
    private String schemaName;
    private String encoding;
    /**
     * An Integer rather than an int, so an unset batch size stays null instead of becoming 0.
     */
    private Integer batchSize;

    @Override
    public Request build() {
      // The checks run in order, so only the first missing value among database, dataFile and
      // tableName is reported.
      if (database == null || database.isBlank()) {
        throw new IllegalArgumentException("database is missing");
      }
      if (dataFile == null) {
        throw new IllegalArgumentException("dataFile is missing");
      }
      if (tableName == null || tableName.isBlank()) {
        throw new IllegalArgumentException("tableName is missing");
      }
      return new Request(database, dataFile, tableName, firstLineIsHeader, valueDelimiter, valueSeparator,
          schemaName, encoding, batchSize);
    }
  }

  static final class Handler implements OperationHandler<Request, Result> {
    @Override
    public Result execute(Request request, OperationContext context) {
      try {
        // FormatTaskSupport.database runs inside the try, so a failure while turning the alias
        // into a database argument goes through the same catch clauses as the import.
        new IoxWkfDatabaseEngine().importCsv(new IoxWkfDatabaseEngine.CsvImportRequest(
            FormatTaskSupport.database(context, request.database()),
            request.dataFile(),
            request.tableName(),
            request.firstLineIsHeader(),
            request.valueDelimiter(),
            request.valueSeparator(),
            request.schemaName(),
            request.encoding(),
            request.batchSize()));
        // Reached only when importCsv returns; the result repeats the input path.
        return new Result(request.dataFile());
      } catch (InterlisTaskException exception) {
        // An InterlisTaskException is passed on as it is instead of being wrapped again.
        throw exception;
      } catch (Exception exception) {
        // Any other Exception becomes an InterlisTaskException with code CSV_IMPORT and step
        // 'import'.
        throw new InterlisTaskException("CSV_IMPORT", "CsvImport failed", "import", Optional.empty(), exception);
      }
    }
  }
}
