/*
 * Registers an operation that imports one Shapefile into a database table through
 * IoxWkfDatabaseEngine. type() declares six input fields, each pairing a converter with a setter
 * that writes into a Builder. Builder.build() checks the three required values and freezes them
 * into a Request. Handler.execute resolves the database alias from the context, runs the import
 * and returns the input path as its Result. The OperationType receives Builder::new and
 * Handler::new as factories, so every setter must run before build() is called.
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

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Function;

public final class ShpImportOperation {
  public static final String ID = "gretl.shp-import";
  public static final String SYMBOL = "ShpImport";

  private ShpImportOperation() {}

  /**
   * The three fields marked required here (database, dataFile, tableName) are the same three that
   * Builder.build() rejects when missing. All defaults are null, so no field gets a default
   * Optional.
   */
  public static OperationType<Request, Result> type() {
    var database = input("database", "text", "Target database alias", true, null,
        "database = 'db'", FormatTaskSupport::text, (builder, value) -> builder.database = value);
    var dataFile =
        input(
            "dataFile",
            "path",
            "Shapefile to import",
            true,
            null,
            "dataFile = file('data/input.shp')",
            FormatTaskSupport::path,
            (builder, value) -> builder.dataFile = value);
    var table = input("tableName", "text", "Target table", true, null,
        "tableName = 'abbaustelle'", FormatTaskSupport::text, (builder, value) -> builder.tableName = value);
    var schema = input("schemaName", "text", "Target schema", false, null,
        "schemaName = 'public'", FormatTaskSupport::text, (builder, value) -> builder.schemaName = value);
    var encoding = input("encoding", "text", "Shapefile encoding", false, null,
        "encoding = 'UTF-8'", FormatTaskSupport::text, (builder, value) -> builder.encoding = value);
    var batch = input("batchSize", "integer", "JDBC batch size", false, null,
        "batchSize = 1000", FormatTaskSupport::integer, (builder, value) -> builder.batchSize = value);
    // The single output reads Result::file, which is always the dataFile path that was passed in,
    // not a path produced by the import.
    var result =
        Fields.output("file", "path", "Imported Shapefile", false, Result::file);

    return new OperationType<>(
        ID,
        SYMBOL,
        "Import Shapefile through native IOX reader",
        Request.class,
        Result.class,
        Builder::new,
        Handler::new,
        List.of(database, dataFile, table, schema, encoding, batch),
        List.of(result),
        """
        task('import', ShpImport) {
            database = 'db'
            dataFile = file('data/input.shp')
            tableName = 'abbaustelle'
        }
        """);
  }

  /**
   * Adapts a Builder-typed setter to the InputField setter by casting the builder argument to
   * Builder. A null default becomes Optional.empty(), and any other value is wrapped with
   * Optional.of. An empty list is passed as the sixth constructor argument.
   */
  private static <T> InputField<Request, T> input(
      String name,
      String type,
      String description,
      boolean required,
      T defaultValue,
      String example,
      Function<Object, T> converter,
      BiConsumer<Builder, T> setter) {
    return new InputField<>(
        name,
        type,
        description,
        required,
        defaultValue == null ? Optional.empty() : Optional.of(defaultValue),
        List.of(),
        example,
        converter,
        (builder, value) -> setter.accept((Builder) builder, value));
  }

  public record Request(
      String database,
      Path dataFile,
      String tableName,
      String schemaName,
      String encoding,
      Integer batchSize) {}

  public record Result(Path file) {}

  /**
   * Mutable holder whose fields all start as null. schemaName, encoding and batchSize are never
   * checked, so they reach the engine as null when unset.
   */
  public static final class Builder implements ConfigBuilder<Request> {
    private String database;
    private Path dataFile;
    private String tableName;
    private String schemaName;
    private String encoding;
    private Integer batchSize;

    @Override
    public Request build() {
      // database and tableName must be neither null nor blank: for example, "  " fails just like
      // null. For dataFile only null is rejected here, so a path that does not exist still passes
      // build().
      if (database == null || database.isBlank()) {
        throw new IllegalArgumentException("database is missing");
      }
      if (dataFile == null) {
        throw new IllegalArgumentException("dataFile is missing");
      }
      if (tableName == null || tableName.isBlank()) {
        throw new IllegalArgumentException("tableName is missing");
      }
      return new Request(database, dataFile, tableName, schemaName, encoding, batchSize);
    }
  }

  static final class Handler implements OperationHandler<Request, Result> {
    @Override
    public Result execute(Request request, OperationContext context) {
      try {
        // A new engine is created for each execution. The alias in request.database() is first
        // turned into a connection value by FormatTaskSupport.database, using the context.
        new IoxWkfDatabaseEngine()
            .importShp(
                new IoxWkfDatabaseEngine.ShpImportRequest(
                    FormatTaskSupport.database(context, request.database()),
                    request.dataFile(),
                    request.tableName(),
                    request.schemaName(),
                    request.encoding(),
                    request.batchSize()));
        return new Result(request.dataFile());
      } catch (InterlisTaskException exception) {
        throw exception;
      } catch (Exception exception) {
        throw new InterlisTaskException(
            "SHP_IMPORT",
            "ShpImport failed",
            "import",
            Optional.empty(),
            exception);
      }
    }
  }
}
