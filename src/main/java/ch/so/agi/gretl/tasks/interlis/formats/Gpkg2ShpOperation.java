/*
 * Describes the Gpkg2Shp operation, which converts a GeoPackage file into Shapefiles in an output
 * directory through Gpkg2ShpEngine. Its two required path fields are built directly as InputField
 * instances whose setters cast the builder to Builder. build() rejects either path when null, and
 * Handler.execute passes both paths to the engine and reports the output directory.
 */
package ch.so.agi.gretl.tasks.interlis.formats;

import ch.so.agi.gretl.internal.InterlisTaskException;
import ch.so.agi.gretl.internal.formats.FormatTaskSupport;
import ch.so.agi.gretl.internal.ioxwkf.Gpkg2ShpEngine;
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

/**
 * Operation descriptor for GeoPackage to Shapefile conversion.
 */
public final class Gpkg2ShpOperation {
  public static final String ID = "gretl.gpkg2shp";
  public static final String SYMBOL = "Gpkg2Shp";

  private Gpkg2ShpOperation() {
  }

  public static OperationType<Request, Result> type() {
    // Built without a helper: Optional.empty() means no default, and the setter casts the untyped
    // builder to Builder, which fails with ClassCastException for any other builder class.
    InputField<Request, Path> file = new InputField<>(
        "dataFile", "path", "GeoPackage file to convert", true, Optional.empty(), List.of(),
        "dataFile = file('data/input.gpkg')", FormatTaskSupport::path,
        (builder, value) -> ((Builder) builder).dataFile = value);
    InputField<Request, Path> output = new InputField<>(
        "outputDir", "path", "Shapefile output directory", true, Optional.empty(), List.of(),
        "outputDir = parameter('ziel')", FormatTaskSupport::path,
        (builder, value) -> ((Builder) builder).outputDir = value);
    // The output field is named directory and reads Result::directory, which holds the requested
    // outputDir.
    OutputField<Result, Path> directory = Fields.output("directory", "path", "Written output directory", false, Result::directory);

    // The sample script declares a required path parameter 'ziel' as the target directory and
    // makes 'convert' the default task.
    return new OperationType<>(
        ID, SYMBOL, "Convert GeoPackage to Shapefiles", Request.class, Result.class, Builder::new, Handler::new,
        List.of(file, output), List.of(directory),
        "parameter('ziel', type: 'path', required: true, description: 'Ausgabeverzeichnis')\n\n"
            + "task('convert', Gpkg2Shp) {\n"
            + "    dataFile = file('data/input.gpkg')\n"
            + "    outputDir = parameter('ziel')\n"
            + "}\n\n"
            + "defaults 'convert'\n");
  }

  public record Request(Path dataFile, Path outputDir) {
  }

  public record Result(Path directory) {
  }

  public static final class Builder implements ConfigBuilder<Request> {
    private Path dataFile;
    private Path outputDir;

    @Override
    public Request build() {
      // Both paths are mandatory; the engine is never called with a null path from a built
      // Request.
      if (dataFile == null) {
        throw new IllegalArgumentException("dataFile is missing");
      }
      if (outputDir == null) {
        throw new IllegalArgumentException("outputDir is missing");
      }
      return new Request(dataFile, outputDir);
    }
  }

  static final class Handler implements OperationHandler<Request, Result> {
    @Override
    public Result execute(Request request, OperationContext context) {
      try {
        // A new engine is created for each call and receives only the two paths.
        new Gpkg2ShpEngine().convert(new Gpkg2ShpEngine.Gpkg2ShpRequest(request.dataFile(), request.outputDir()));
        // Reached only when convert returns; the result names the requested directory, not the
        // individual files written.
        return new Result(request.outputDir());
      } catch (InterlisTaskException exception) {
        // An InterlisTaskException is passed on as it is so it is not wrapped twice.
        throw exception;
      } catch (Exception exception) {
        // Any other Exception becomes an InterlisTaskException with code GPKG2SHP and step
        // 'convert'.
        throw new InterlisTaskException("GPKG2SHP", "Gpkg2Shp failed", "convert", Optional.empty(), exception);
      }
    }
  }
}
