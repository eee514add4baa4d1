/*
 * Carries the inputs of one INTERLIS validation run. The file, model and config settings are
 * shared by all formats, and the table, header, delimiter, separator and encoding fields are
 * format specific.
 */
package ch.so.agi.gretl.internal.validation;

import java.nio.file.Path;
import java.util.List;

public record InterlisValidationRequest(
    List<Path> dataFiles,
    List<String> modelNames,
    List<String> modelDirectories,
    Path configFile,
    String configRepositoryId,
    Path metaConfigFile,
    String metaConfigRepositoryId,
    boolean forceTypeValidation,
    boolean disableAreaValidation,
    boolean multiplicityOff,
    boolean allObjectsAccessible,
    boolean skipPolygonBuilding,
    Path logFile,
    Path xtfLogFile,
    String proxy,
    Integer proxyPort,
    String tableName,
    boolean firstLineIsHeader,
    String valueDelimiter,
    String valueSeparator,
    String encoding)
{
  /**
   * Replaces the three list components with unmodifiable copies. A null list or a null element
   * makes List.copyOf throw NullPointerException. The other components are stored as given.
   */
  public InterlisValidationRequest {
    dataFiles = List.copyOf(dataFiles);
    modelNames = List.copyOf(modelNames);
    modelDirectories = List.copyOf(modelDirectories);
  }
}
