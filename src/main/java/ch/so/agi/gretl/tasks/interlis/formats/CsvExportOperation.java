/*
 * Describes the CsvExport operation, which writes a database table to a CSV file through
 * IoxWkfDatabaseEngine. type() declares nine input fields whose setters fill a Builder.
 * Builder.build requires a database alias, an output file and a table name, and the Request
 * freezes the chosen column list. Handler.execute converts the alias with
 * FormatTaskSupport.database and the OperationContext, forwards all other values unchanged and
 * returns the output path.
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
 * Operation descriptor for database table to CSV export.
 */
public final class CsvExportOperation {
  /**
   * SYMBOL is the name scripts use, as in the sample task('export', CsvExport).
   */
  public static final String ID = "gretl.csv-export";
  public static final String SYMBOL = "CsvExport";

  private CsvExportOperation() {
  }

  public static OperationType<Request, Result> type() {
    // database and tableName are marked required, and Builder.build also rejects them when blank,
    // e.g. tableName = '  ' fails with 'tableName is missing'.
    InputField<Request, String> db = input(
        "database", "text", "Source database alias", true, null,
        "database = 'db'", FormatTaskSupport::text, (builder, value) -> builder.database = value);
    InputField<Request, Path> file = input(
        "dataFile", "path", "CSV output file", true, null,
        "dataFile = parameter('ziel')", FormatTaskSupport::path, (builder, value) -> builder.dataFile = value);
    InputField<Request, String> table = input(
        "tableName", "text", "Source table", true, null,
        "tableName = 'colors'", FormatTaskSupport::text, (builder, value) -> builder.tableName = value);
    // The default true is repeated in the Builder initializer, so the header is written unless a
    // script sets false.
    InputField<Request, Boolean> header = input(
        "firstLineIsHeader", "boolean", "Write a CSV header", false, true,
        "firstLineIsHeader = false", FormatTaskSupport::bool, (builder, value) -> builder.firstLineIsHeader = value);
    InputField<Request, String> delimiter = input(
        "valueDelimiter", "text", "CSV quote character", false, null,
        "valueDelimiter = '\"'", FormatTaskSupport::text, (builder, value) -> builder.valueDelimiter = value);
    // The separator uses its own converter, FormatTaskSupport::separator, while the quote
    // character goes through ::text.
    InputField<Request, String> separator = input(
        "valueSeparator", "text", "CSV field separator", false, null,
        "valueSeparator = ','", FormatTaskSupport::separator, (builder, value) -> builder.valueSeparator = value);
    // schemaName stays null when unset and reaches the engine as null.
    InputField<Request, String> schema = input(
        "schemaName", "text", "Source schema", false, null,
        "schemaName = 'public'", FormatTaskSupport::text, (builder, value) -> builder.schemaName = value);
    // Defaults to an empty list, and the Builder field starts as List.of() too; a null converted
    // value would make Request's List.copyOf throw NullPointerException.
    InputField<Request, List<String>> attributes = input(
        "attributes", "list", "Columns to export", false, List.of(),
        "attributes = ['id', 'name']", FormatTaskSupport::strings, (builder, value) -> builder.attributes = value);
    InputField<Request, String> encoding = input(
        "encoding", "text", "CSV encoding", false, null,
        "encoding = 'UTF-8'", FormatTaskSupport::text, (builder, value) -> builder.encoding = value);
    // The output field returns the CSV path that was requested as dataFile.
    OutputField<Result, Path> result = Fields.output("file", "path", "Written CSV file", false, Result::file);

    // The sample script declares a required path parameter 'ziel', writes to it through dataFile
    // and makes 'export' the default task.
    return new OperationType<>(
        ID, SYMBOL, "Export CSV through iox-wkf", Request.class, Result.class, Builder::new, Handler::new,
        List.of(db, file, table, header, delimiter, separator, schema, attributes, encoding), List.of(result),
        "parameter('ziel', type: 'path', required: true, description: 'Ausgabedatei')\n\n"
            + "task('export', CsvExport) {\n"
            + "    database = 'db'\n"
            + "    dataFile = parameter('ziel')\n"
            + "    tableName = 'colors'\n"
            + "}\n\n"
            + "defaults 'export'\n");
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

  public record Request(
      String database,
      Path dataFile,
      String tableName,
      boolean firstLineIsHeader,
      String valueDelimiter,
      String valueSeparator,
      String schemaName,
      List<String> attributes,
      String encoding) {
    /**
     * Replaces attributes with an unmodifiable copy, so later changes to the caller's list do not
     * reach the Request. List.copyOf throws NullPointerException for a null list or a null
     * element, e.g. ['id', null].
     */
    public Request {
      attributes = List.copyOf(attributes);
    }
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
    /**
     * Non-null from the start, so build() never hands List.copyOf a null list unless a setter
     * stores one.
     */
    private List<String> attributes = List.of();
    private String encoding;

    @Override
    public Request build() {
      // The checks run in order, so with database and tableName both missing only 'database is
      // missing' is reported.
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
          schemaName, attributes, encoding);
    }
  }

  static final class Handler implements OperationHandler<Request, Result> {
    @Override
    public Result execute(Request request, OperationContext context) {
      try {
        // FormatTaskSupport.database runs inside the try, so a failure while turning the alias
        // into a database argument goes through the same catch clauses as the export itself.
        new IoxWkfDatabaseEngine().exportCsv(new IoxWkfDatabaseEngine.CsvExportRequest(
            FormatTaskSupport.database(context, request.database()),
            request.dataFile(),
            request.tableName(),
            request.firstLineIsHeader(),
            request.valueDelimiter(),
            request.valueSeparator(),
            request.schemaName(),
            request.attributes(),
            request.encoding()));
        // Reached only when exportCsv returns, and reports the requested dataFile.
        return new Result(request.dataFile());
      } catch (InterlisTaskException exception) {
        // An InterlisTaskException, for example from the alias lookup, is rethrown as it is and
        // not wrapped a second time.
        throw exception;
      } catch (Exception exception) {
        // Any other Exception becomes an InterlisTaskException with code CSV_EXPORT and step
        // 'export'.
        throw new InterlisTaskException("CSV_EXPORT", "CsvExport failed", "export", Optional.empty(), exception);
      }
    }
  }
}
