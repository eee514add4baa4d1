/*
 * Describes the Csv2Excel operation to the runtime. type() declares eight typed input fields, each
 * pairing a FormatTaskSupport converter with a setter that writes into a Builder, plus one output
 * field read from Result. It hands Builder::new and Handler::new to OperationType, so a
 * configuration is collected in a Builder whose build() rejects a missing CSV or output path. The
 * resulting Request goes to Handler.execute, which forwards every value unchanged to
 * Csv2ExcelEngine and reports the output path as the result.
 */
package ch.so.agi.gretl.tasks.interlis.formats;

import ch.so.agi.gretl.internal.InterlisTaskException;
import ch.so.agi.gretl.internal.formats.FormatTaskSupport;
import ch.so.agi.gretl.internal.ioxwkf.Csv2ExcelEngine;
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
import java.util.function.Function;

/**
 * Operation descriptor for CSV to XLSX conversion.
 */
public final class Csv2ExcelOperation {
  /**
   * ID and SYMBOL are the first two OperationType arguments; SYMBOL is the name scripts use, as in
   * the sample task('convert', Csv2Excel).
   */
  public static final String ID = "gretl.csv2excel";
  public static final String SYMBOL = "Csv2Excel";

  /**
   * Private constructor, because the class only offers static members and nested types.
   */
  private Csv2ExcelOperation() {
  }

  public static OperationType<Request, Result> type() {
    // Both path fields are required and have no default, which matches the null checks in
    // Builder.build; the setter lambdas may assign Builder's private fields because they sit
    // inside the enclosing class.
    InputField<Request, Path> csv = field(
        "csvFile", "path", "CSV file to convert", true, null,
        "csvFile = file('data/input.csv')", FormatTaskSupport::path, (builder, value) -> builder.csvFile = value);
    InputField<Request, Path> out = field(
        "outputFile", "path", "XLSX output file", true, null,
        "outputFile = parameter('ziel')", FormatTaskSupport::path, (builder, value) -> builder.outputFile = value);
    // The declared default true is repeated in the Builder field initializer, so the header flag
    // is true even when no setter call reaches the builder.
    InputField<Request, Boolean> header = field(
        "firstLineIsHeader", "boolean", "Use first CSV line as header", false, true,
        "firstLineIsHeader = false", FormatTaskSupport::bool, (builder, value) -> builder.firstLineIsHeader = value);
    // Going by the descriptions, valueDelimiter is the quote character and valueSeparator the
    // field separator. The separator uses FormatTaskSupport::separator rather than ::text, and
    // both stay null when unset.
    InputField<Request, String> delimiter = field(
        "valueDelimiter", "text", "CSV quote character", false, null,
        "valueDelimiter = '\"'", FormatTaskSupport::text, (builder, value) -> builder.valueDelimiter = value);
    InputField<Request, String> separator = field(
        "valueSeparator", "text", "CSV field separator", false, null,
        "valueSeparator = ','", FormatTaskSupport::separator, (builder, value) -> builder.valueSeparator = value);
    InputField<Request, String> encoding = field(
        "encoding", "text", "CSV encoding", false, null,
        "encoding = 'UTF-8'", FormatTaskSupport::text, (builder, value) -> builder.encoding = value);
    InputField<Request, String> models = field(
        "models", "text", "INTERLIS model names", false, null,
        "models = 'Model'", FormatTaskSupport::text, (builder, value) -> builder.models = value);
    // FormatTaskSupport::modelSearchPath turns the configured value into one String, so Request
    // carries modeldir as text, not as a list.
    InputField<Request, String> modeldir = field(
        "modeldir", "text", "INTERLIS model directories", false, null,
        "modeldir = file('models')", FormatTaskSupport::modelSearchPath, (builder, value) -> builder.modeldir = value);
    // Scripts read the result under the name file, and Result::file supplies the request's
    // outputFile.
    OutputField<Result, Path> file = Fields.output("file", "path", "Written XLSX file", false, Result::file);

    // The trailing string is a sample script: it declares a required path parameter 'ziel', feeds
    // it into outputFile and makes 'convert' the default task.
    return new OperationType<>(
        ID,
        SYMBOL,
        "Convert CSV to XLSX with IOX",
        Request.class,
        Result.class,
        Builder::new,
        Handler::new,
        List.of(csv, out, header, delimiter, separator, encoding, models, modeldir),
        List.of(file),
        "parameter('ziel', type: 'path', required: true, description: 'Ausgabedatei')\n\n"
            + "task('convert', Csv2Excel) {\n"
            + "    csvFile = file('data/input.csv')\n"
            + "    outputFile = parameter('ziel')\n"
            + "}\n\n"
            + "defaults 'convert'\n");
  }

  /**
   * Shared factory for the input fields: a null default becomes Optional.empty(), any other value
   * Optional.of(value). The builder reaches the wrapper lambda as a more general type, so it is
   * cast to Builder before the typed Setter runs; any other builder class would fail with
   * ClassCastException.
   */
  private static <T> InputField<Request, T> field(
      String name,
      String type,
      String description,
      boolean required,
      T defaultValue,
      String example,
      Function<Object, T> converter,
      Setter<T> setter) {
    return new InputField<>(name, type, description, required,
        defaultValue == null ? Optional.empty() : Optional.of(defaultValue), List.of(), example,
        converter, (builder, value) -> setter.set((Builder) builder, value));
  }

  /**
   * Plain value carrier. Only csvFile and outputFile are checked for null, and only in
   * Builder.build, so the record constructor itself accepts any values.
   */
  public record Request(
      Path csvFile,
      Path outputFile,
      boolean firstLineIsHeader,
      String valueDelimiter,
      String valueSeparator,
      String encoding,
      String models,
      String modeldir) {
  }

  /**
   * file is the requested output path, not a path read back from the engine.
   */
  public record Result(Path file) {
  }

  /**
   * Lets field() take lambdas that write a converted value of type T straight into Builder's
   * fields.
   */
  @FunctionalInterface
  private interface Setter<T> {
    void set(Builder builder, T value);
  }

  public static final class Builder implements ConfigBuilder<Request> {
    private Path csvFile;
    private Path outputFile;
    /**
     * Starts as true so an unset header flag still treats the first CSV line as a header.
     */
    private boolean firstLineIsHeader = true;
    private String valueDelimiter;
    private String valueSeparator;
    private String encoding;
    private String models;
    private String modeldir;

    @Override
    public Request build() {
      // Only the two paths are mandatory; every other value, null included, is passed through to
      // the engine.
      if (csvFile == null) {
        throw new IllegalArgumentException("csvFile is missing");
      }
      if (outputFile == null) {
        throw new IllegalArgumentException("outputFile is missing");
      }
      return new Request(csvFile, outputFile, firstLineIsHeader, valueDelimiter, valueSeparator,
          encoding, models, modeldir);
    }
  }

  static final class Handler implements OperationHandler<Request, Result> {
    @Override
    public Result execute(Request request, OperationContext context) {
      try {
        // A new engine is created for each call, and the eight request values are forwarded in the
        // same order as the Request components.
        new Csv2ExcelEngine().convert(new Csv2ExcelEngine.Csv2ExcelRequest(
            request.csvFile(),
            request.outputFile(),
            request.firstLineIsHeader(),
            request.valueDelimiter(),
            request.valueSeparator(),
            request.encoding(),
            request.models(),
            request.modeldir()));
        // Reached only when convert returns without throwing.
        return new Result(request.outputFile());
      } catch (Exception exception) {
        // Any Exception from the engine is rethrown as an InterlisTaskException with code
        // CSV2EXCEL and step 'convert', with the original exception passed along.
        throw new InterlisTaskException("CSV2EXCEL", "Csv2Excel failed", "convert", Optional.empty(), exception);
      }
    }
  }
}
