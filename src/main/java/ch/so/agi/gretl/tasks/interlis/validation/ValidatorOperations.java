/*
 * Defines four validator operation types (CSV, JSON, GeoPackage and Shapefile) that all share
 * ValidatorRequest, ValidatorBuilder and one Handler class keyed by Kind. type() assembles
 * seventeen common input fields, then adds format-specific ones selected by three flags, plus two
 * outputs and an example snippet. At run time the Handler first checks the request against the
 * rules of its kind. It then copies the request into an InterlisValidationRequest and calls the
 * matching InterlisValidationSupport method. Engine failures and invalid results become
 * InterlisTaskException according to failOnError.
 */
package ch.so.agi.gretl.tasks.interlis.validation;

import ch.so.agi.gretl.internal.InterlisTaskException;
import ch.so.agi.gretl.internal.formats.FormatTaskSupport;
import ch.so.agi.gretl.internal.validation.InterlisValidationRequest;
import ch.so.agi.gretl.internal.validation.InterlisValidationSupport;
import ch.so.agi.gretl.runtime.api.Fields;
import ch.so.agi.gretl.runtime.api.InputField;
import ch.so.agi.gretl.runtime.api.OperationContext;
import ch.so.agi.gretl.runtime.api.OperationHandler;
import ch.so.agi.gretl.runtime.api.OperationType;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Function;

public final class ValidatorOperations {
  /**
   * Chooses both the support method called in Handler.execute and the extra input checks applied
   * in validateRequest.
   */
  public enum Kind {
    CSV,
    JSON,
    GPKG,
    SHP
  }

  private ValidatorOperations() {}

  public static OperationType<ValidatorRequest, Result> csv() {
    return type(
        Kind.CSV,
        "gretl.csv-validator",
        "CsvValidator",
        "Validate CSV with ilivalidator and the CSV reader",
        true,
        false,
        false);
  }

  public static OperationType<ValidatorRequest, Result> json() {
    return type(
        Kind.JSON,
        "gretl.json-validator",
        "JsonValidator",
        "Validate JSON with ilivalidator and the JSON reader",
        false,
        false,
        false);
  }

  public static OperationType<ValidatorRequest, Result> gpkg() {
    return type(
        Kind.GPKG,
        "gretl.gpkg-validator",
        "GpkgValidator",
        "Validate GeoPackage with ilivalidator and the GeoPackage reader",
        false,
        false,
        true);
  }

  public static OperationType<ValidatorRequest, Result> shp() {
    return type(
        Kind.SHP,
        "gretl.shp-validator",
        "ShpValidator",
        "Validate Shapefile with ilivalidator and the Shapefile reader",
        false,
        true,
        false);
  }

  /**
   * Of the three flags, each factory sets at most one: csv sets csvFields, shp sets shpFields,
   * gpkg sets tableField, and json sets none. Because of this, the field named encoding, which
   * appears in both the CSV and SHP branches, is never added twice.
   */
  private static OperationType<ValidatorRequest, Result> type(
      Kind kind,
      String id,
      String symbol,
      String description,
      boolean csvFields,
      boolean shpFields,
      boolean tableField) {
    // Fields are listed in the order they are added: the common fields first, then the
    // format-specific ones.
    var fields = new ArrayList<InputField<ValidatorRequest, ?>>();
    // dataFiles is required and has no default. ValidatorBuilder.build() separately rejects an
    // empty list.
    fields.add(
        field(
            "dataFiles",
            "list",
            "Data files to validate",
            true,
            null,
            "dataFiles = [file('data/input')]",
            FormatTaskSupport::paths,
            ValidatorBuilder::setDataFiles));
    // A non-null default such as List.of() is wrapped by field() into Optional.of(empty list),
    // unlike the null defaults, which give Optional.empty().
    fields.add(
        field(
            "modelNames",
            "list",
            "INTERLIS model names",
            false,
            List.of(),
            "modelNames = ['Model']",
            FormatTaskSupport::strings,
            ValidatorBuilder::setModelNames));
    fields.add(
        field(
            "modelDirectories",
            "list",
            "Model directories or repositories",
            false,
            List.of(),
            "modelDirectories = [file('models')]",
            FormatTaskSupport::pathStrings,
            ValidatorBuilder::setModelDirectories));
    fields.add(
        field(
            "configFile",
            "path",
            "Validation configuration file",
            false,
            null,
            "configFile = file('validation.toml')",
            FormatTaskSupport::path,
            ValidatorBuilder::setConfigFile));
    fields.add(
        field(
            "configRepositoryId",
            "text",
            "Validation configuration ID",
            false,
            null,
            "configRepositoryId = 'ch.example.validation'",
            FormatTaskSupport::text,
            ValidatorBuilder::setConfigRepositoryId));
    fields.add(
        field(
            "metaConfigFile",
            "path",
            "Meta configuration file",
            false,
            null,
            "metaConfigFile = file('meta.toml')",
            FormatTaskSupport::path,
            ValidatorBuilder::setMetaConfigFile));
    fields.add(
        field(
            "metaConfigRepositoryId",
            "text",
            "Meta configuration ID",
            false,
            null,
            "metaConfigRepositoryId = 'ch.example.meta'",
            FormatTaskSupport::text,
            ValidatorBuilder::setMetaConfigRepositoryId));
    // The boolean fields default to false, which matches the false initial values in
    // ValidatorBuilder.
    fields.add(
        field(
            "forceTypeValidation",
            "boolean",
            "Force type validation",
            false,
            false,
            "forceTypeValidation = true",
            FormatTaskSupport::bool,
            ValidatorBuilder::setForceTypeValidation));
    fields.add(
        field(
            "disableAreaValidation",
            "boolean",
            "Disable area validation",
            false,
            false,
            "disableAreaValidation = true",
            FormatTaskSupport::bool,
            ValidatorBuilder::setDisableAreaValidation));
    fields.add(
        field(
            "multiplicityOff",
            "boolean",
            "Disable multiplicity validation",
            false,
            false,
            "multiplicityOff = true",
            FormatTaskSupport::bool,
            ValidatorBuilder::setMultiplicityOff));
    fields.add(
        field(
            "allObjectsAccessible",
            "boolean",
            "All objects accessible",
            false,
            false,
            "allObjectsAccessible = true",
            FormatTaskSupport::bool,
            ValidatorBuilder::setAllObjectsAccessible));
    fields.add(
        field(
            "skipPolygonBuilding",
            "boolean",
            "Skip polygon building",
            false,
            false,
            "skipPolygonBuilding = true",
            FormatTaskSupport::bool,
            ValidatorBuilder::setSkipPolygonBuilding));
    fields.add(
        field(
            "logFile",
            "path",
            "Validation log file",
            false,
            null,
            "logFile = workPath('validation.log')",
            FormatTaskSupport::path,
            ValidatorBuilder::setLogFile));
    fields.add(
        field(
            "xtfLogFile",
            "path",
            "IliVErrors log file",
            false,
            null,
            "xtfLogFile = workPath('errors.xtf')",
            FormatTaskSupport::path,
            ValidatorBuilder::setXtfLogFile));
    fields.add(
        field(
            "proxy",
            "text",
            "HTTP proxy host",
            false,
            null,
            "proxy = 'proxy.example'",
            FormatTaskSupport::text,
            ValidatorBuilder::setProxy));
    fields.add(
        field(
            "proxyPort",
            "integer",
            "HTTP proxy port",
            false,
            null,
            "proxyPort = 8080",
            FormatTaskSupport::integer,
            ValidatorBuilder::setProxyPort));
    // The default of true mirrors both the initial value in ValidatorBuilder and setFailOnError's
    // handling of null.
    fields.add(
        field(
            "failOnError",
            "boolean",
            "Fail on validation errors",
            false,
            true,
            "failOnError = false",
            FormatTaskSupport::bool,
            ValidatorBuilder::setFailOnError));
    if (csvFields) {
      fields.add(
          field(
              "firstLineIsHeader",
              "boolean",
              "Use first CSV line as header",
              false,
              true,
              "firstLineIsHeader = false",
              FormatTaskSupport::bool,
              ValidatorBuilder::setFirstLineIsHeader));
      fields.add(
          field(
              "valueDelimiter",
              "text",
              "CSV quote character",
              false,
              null,
              "valueDelimiter = '\"'",
              FormatTaskSupport::text,
              ValidatorBuilder::setValueDelimiter));
      // Only this field uses FormatTaskSupport::separator as its converter. The other text fields
      // use ::text.
      fields.add(
          field(
              "valueSeparator",
              "text",
              "CSV field separator",
              false,
              null,
              "valueSeparator = ';'",
              FormatTaskSupport::separator,
              ValidatorBuilder::setValueSeparator));
      fields.add(
          field(
              "encoding",
              "text",
              "CSV encoding",
              false,
              null,
              "encoding = 'UTF-8'",
              FormatTaskSupport::text,
              ValidatorBuilder::setEncoding));
    }
    if (shpFields) {
      fields.add(
          field(
              "encoding",
              "text",
              "Shapefile encoding",
              false,
              null,
              "encoding = 'UTF-8'",
              FormatTaskSupport::text,
              ValidatorBuilder::setEncoding));
    }
    // tableName is declared required only for the GeoPackage validator. Handler.validateRequest
    // also rejects a blank value for GPKG, because ValidatorBuilder does not check it.
    if (tableField) {
      fields.add(
          field(
              "tableName",
              "text",
              "GeoPackage table name",
              true,
              null,
              "tableName = 'abbaustelle'",
              FormatTaskSupport::text,
              ValidatorBuilder::setTableName));
    }
    // Both outputs are read from Result. logFile is the configured path, and it is null when none
    // was set.
    var valid = Fields.output("valid", "boolean", "Validation result", false, Result::valid);
    var log = Fields.output("logFile", "path", "Validation log file", false, Result::logFile);
    // The handler factory lambda captures kind, so each Handler instance it creates dispatches to
    // one format. The example adds a tableName line only when tableField is set: for gpkg() it
    // yields a GpkgValidator block with dataFiles and tableName, while the other three yield only
    // dataFiles.
    return new OperationType<>(
        id,
        symbol,
        description,
        ValidatorRequest.class,
        Result.class,
        ValidatorBuilder::new,
        () -> new Handler(kind),
        fields,
        List.of(valid, log),
        "task('validate', "
            + symbol
            + ") {\n    dataFiles = [file('data/input')]\n"
            + (tableField ? "    tableName = 'abbaustelle'\n" : "")
            + "}\n");
  }

  /**
   * Works the same way as ShpImportOperation's input helper: it casts the generic builder to
   * ValidatorBuilder, and it turns a null default into Optional.empty().
   */
  private static <T> InputField<ValidatorRequest, T> field(
      String name,
      String type,
      String description,
      boolean required,
      T defaultValue,
      String example,
      Function<Object, T> converter,
      BiConsumer<ValidatorBuilder, T> setter) {
    return new InputField<>(
        name,
        type,
        description,
        required,
        defaultValue == null ? Optional.empty() : Optional.of(defaultValue),
        List.of(),
        example,
        converter,
        (builder, value) -> setter.accept((ValidatorBuilder) builder, value));
  }

  public record Result(boolean valid, Path logFile) {}

  /**
   * Holds no state besides kind, so execute depends only on the request and the context.
   */
  static final class Handler implements OperationHandler<ValidatorRequest, Result> {
    private final Kind kind;

    Handler(Kind kind) {
      this.kind = kind;
    }

    @Override
    public Result execute(ValidatorRequest request, OperationContext context) {
      // The input checks run before the engine is touched. Each failure throws VALIDATION_INPUT in
      // phase "configuration", with a message looked up through FormatTaskSupport.msg.
      validateRequest(request, context);
      // Every field except failOnError is copied across. failOnError is applied by this handler
      // after the engine returns.
      var normalized =
          new InterlisValidationRequest(
              request.dataFiles(),
              request.modelNames(),
              request.modelDirectories(),
              request.configFile(),
              request.configRepositoryId(),
              request.metaConfigFile(),
              request.metaConfigRepositoryId(),
              request.forceTypeValidation(),
              request.disableAreaValidation(),
              request.multiplicityOff(),
              request.allObjectsAccessible(),
              request.skipPolygonBuilding(),
              request.logFile(),
              request.xtfLogFile(),
              request.proxy(),
              request.proxyPort(),
              request.tableName(),
              request.firstLineIsHeader(),
              request.valueDelimiter(),
              request.valueSeparator(),
              request.encoding());
      var support = new InterlisValidationSupport();
      boolean valid;
      try {
        // The switch covers every Kind constant, so it needs no default branch.
        valid =
            switch (kind) {
              case CSV -> support.validateCsv(normalized);
              case JSON -> support.validateJson(normalized);
              case GPKG -> support.validateGpkg(normalized);
              case SHP -> support.validateShp(normalized);
            };
      } catch (InterlisTaskException exception) {
        throw exception;
      } catch (Exception exception) {
        throw new InterlisTaskException(
            "VALIDATION_ENGINE",
            "INTERLIS validation failed",
            "validation",
            Optional.ofNullable(request.logFile()),
            exception);
      }
      // An invalid result throws VALIDATION_FAILED with no cause only when failOnError is true.
      // Otherwise the method returns Result(false, logFile) and the task continues.
      if (!valid && request.failOnError()) {
        throw new InterlisTaskException(
            "VALIDATION_FAILED",
            "INTERLIS validation failed",
            "validation",
            Optional.ofNullable(request.logFile()),
            null);
      }
      return new Result(valid, request.logFile());
    }

    private void validateRequest(ValidatorRequest request, OperationContext context) {
      if (request.dataFiles().isEmpty()) {
        throw new InterlisTaskException(
            "VALIDATION_INPUT",
            FormatTaskSupport.msg(context, "task.validation.dataFiles"),
            "configuration",
            Optional.empty(),
            null);
      }
      // Each path must satisfy Files.isRegularFile, so a missing path or a directory fails. The
      // first failing file is named in the message.
      for (var file : request.dataFiles()) {
        if (!Files.isRegularFile(file)) {
          throw new InterlisTaskException(
              "VALIDATION_INPUT",
              FormatTaskSupport.msg(context, "task.validation.file", file),
              "configuration",
              Optional.empty(),
              null);
        }
      }
      // CSV and SHP accept exactly one file, while JSON and GPKG accept several. This check runs
      // after the existence check: with two CSV files where one is missing, the message reports
      // the missing file, not the count.
      if ((kind == Kind.CSV || kind == Kind.SHP) && request.dataFiles().size() != 1) {
        throw new InterlisTaskException(
            "VALIDATION_INPUT",
            FormatTaskSupport.msg(context, "task.validation.single"),
            "configuration",
            Optional.empty(),
            null);
      }
      // For GPKG, a null tableName and a blank one such as "" are rejected the same way.
      if (kind == Kind.GPKG && (request.tableName() == null || request.tableName().isBlank())) {
        throw new InterlisTaskException(
            "VALIDATION_INPUT",
            FormatTaskSupport.msg(context, "task.validation.table"),
            "configuration",
            Optional.empty(),
            null);
      }
    }
  }
}
