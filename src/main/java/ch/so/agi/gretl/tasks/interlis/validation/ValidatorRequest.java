/*
 * Immutable carrier of every validator setting, built by ValidatorBuilder and read by
 * ValidatorOperations.Handler.
 */
package ch.so.agi.gretl.tasks.interlis.validation;

import java.nio.file.Path;
import java.util.List;

public record ValidatorRequest(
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
    boolean failOnError,
    String tableName,
    boolean firstLineIsHeader,
    String valueDelimiter,
    String valueSeparator,
    String encoding) {
  /**
   * List.copyOf gives the record its own immutable lists, so later changes to the caller's lists
   * do not reach it. A null list or a null element makes construction throw NullPointerException.
   */
  public ValidatorRequest {
    dataFiles = List.copyOf(dataFiles);
    modelNames = List.copyOf(modelNames);
    modelDirectories = List.copyOf(modelDirectories);
  }
}
