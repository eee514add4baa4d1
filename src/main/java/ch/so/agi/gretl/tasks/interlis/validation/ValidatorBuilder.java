/*
 * Collects validator settings through setters and turns them into an immutable ValidatorRequest in
 * build(). The setters normalise null input: lists become empty lists, and most Boolean flags
 * become false unless they are exactly TRUE. failOnError and firstLineIsHeader are the exception:
 * they start as true and stay true on null. build() enforces that there is at least one data file
 * and that at most one source is given for the configuration and for the meta configuration.
 */
package ch.so.agi.gretl.tasks.interlis.validation;

import ch.so.agi.gretl.runtime.api.ConfigBuilder;

import java.nio.file.Path;
import java.util.List;

public final class ValidatorBuilder implements ConfigBuilder<ValidatorRequest> {
  /**
   * The three list fields start as empty immutable lists, so build() and ValidatorRequest's
   * List.copyOf never receive a null list from this builder.
   */
  private List<Path> dataFiles = List.of();
  private List<String> modelNames = List.of();
  private List<String> modelDirectories = List.of();
  private Path configFile;
  private String configRepositoryId;
  private Path metaConfigFile;
  private String metaConfigRepositoryId;
  private boolean forceTypeValidation;
  private boolean disableAreaValidation;
  private boolean multiplicityOff;
  private boolean allObjectsAccessible;
  private boolean skipPolygonBuilding;
  private Path logFile;
  private Path xtfLogFile;
  private String proxy;
  private Integer proxyPort;
  /**
   * Defaults to true, so validation errors fail the task unless the caller explicitly passes
   * FALSE.
   */
  private boolean failOnError = true;
  private String tableName;
  private boolean firstLineIsHeader = true;
  private String valueDelimiter;
  private String valueSeparator;
  private String encoding;

  /**
   * The list is stored as given, without a copy. The copy happens later in ValidatorRequest's
   * constructor, so changes made to the list before build() still take effect.
   */
  public void setDataFiles(List<Path> dataFiles) {
    this.dataFiles = dataFiles == null ? List.of() : dataFiles;
  }

  public void setModelNames(List<String> modelNames) {
    this.modelNames = modelNames == null ? List.of() : modelNames;
  }

  public void setModelDirectories(List<String> modelDirectories) {
    this.modelDirectories = modelDirectories == null ? List.of() : modelDirectories;
  }

  public void setConfigFile(Path configFile) {
    this.configFile = configFile;
  }

  public void setConfigRepositoryId(String configRepositoryId) {
    this.configRepositoryId = configRepositoryId;
  }

  public void setMetaConfigFile(Path metaConfigFile) {
    this.metaConfigFile = metaConfigFile;
  }

  public void setMetaConfigRepositoryId(String metaConfigRepositoryId) {
    this.metaConfigRepositoryId = metaConfigRepositoryId;
  }

  /**
   * Boolean.TRUE.equals maps null and FALSE alike to false. For example,
   * setForceTypeValidation(null) leaves the flag false.
   */
  public void setForceTypeValidation(Boolean forceTypeValidation) {
    this.forceTypeValidation = Boolean.TRUE.equals(forceTypeValidation);
  }

  public void setDisableAreaValidation(Boolean disableAreaValidation) {
    this.disableAreaValidation = Boolean.TRUE.equals(disableAreaValidation);
  }

  public void setMultiplicityOff(Boolean multiplicityOff) {
    this.multiplicityOff = Boolean.TRUE.equals(multiplicityOff);
  }

  public void setAllObjectsAccessible(Boolean allObjectsAccessible) {
    this.allObjectsAccessible = Boolean.TRUE.equals(allObjectsAccessible);
  }

  public void setSkipPolygonBuilding(Boolean skipPolygonBuilding) {
    this.skipPolygonBuilding = Boolean.TRUE.equals(skipPolygonBuilding);
  }

  public void setLogFile(Path logFile) {
    this.logFile = logFile;
  }

  public void setXtfLogFile(Path xtfLogFile) {
    this.xtfLogFile = xtfLogFile;
  }

  public void setProxy(String proxy) {
    this.proxy = proxy;
  }

  public void setProxyPort(Integer proxyPort) {
    this.proxyPort = proxyPort;
  }

  /**
   * Only an explicit FALSE turns this off: null gives true, because of the short-circuit on null.
   */
  public void setFailOnError(Boolean failOnError) {
    this.failOnError = failOnError == null || failOnError;
  }

  public void setTableName(String tableName) {
    this.tableName = tableName;
  }

  /**
   * Uses the same rule as failOnError: null keeps the header row enabled.
   */
  public void setFirstLineIsHeader(Boolean firstLineIsHeader) {
    this.firstLineIsHeader = firstLineIsHeader == null || firstLineIsHeader;
  }

  public void setValueDelimiter(String valueDelimiter) {
    this.valueDelimiter = valueDelimiter;
  }

  public void setValueSeparator(String valueSeparator) {
    this.valueSeparator = valueSeparator;
  }

  public void setEncoding(String encoding) {
    this.encoding = encoding;
  }

  @Override
  public ValidatorRequest build() {
    // Only emptiness is checked here. Whether the files exist is checked later, in the handler.
    if (dataFiles.isEmpty()) {
      throw new IllegalArgumentException("dataFiles must not be empty");
    }
    // The pair is exclusive only when both values are set: neither, or exactly one, is accepted.
    // The meta configuration pair below follows the same rule.
    if (configFile != null && configRepositoryId != null) {
      throw new IllegalArgumentException("Use either configFile or configRepositoryId");
    }
    if (metaConfigFile != null && metaConfigRepositoryId != null) {
      throw new IllegalArgumentException("Use either metaConfigFile or metaConfigRepositoryId");
    }
    // Arguments are passed by position, so this order must match the component order of
    // ValidatorRequest exactly.
    return new ValidatorRequest(
        dataFiles,
        modelNames,
        modelDirectories,
        configFile,
        configRepositoryId,
        metaConfigFile,
        metaConfigRepositoryId,
        forceTypeValidation,
        disableAreaValidation,
        multiplicityOff,
        allObjectsAccessible,
        skipPolygonBuilding,
        logFile,
        xtfLogFile,
        proxy,
        proxyPort,
        failOnError,
        tableName,
        firstLineIsHeader,
        valueDelimiter,
        valueSeparator,
        encoding);
  }
}
