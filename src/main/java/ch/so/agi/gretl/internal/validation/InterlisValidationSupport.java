/*
 * Validates CSV, JSON, GeoPackage and Shapefile data with the INTERLIS validator. Each public
 * method builds shared Settings from the request, adds its format's own keys, then runs a format
 * validator through requireFunctions. That wrapper listens on the process-wide EhiLogger while
 * validating. If the log reports an INTERLIS function without an implementation, it throws instead
 * of returning the result. Config conflicts and bad single-character options throw
 * InterlisTaskException before any validator runs.
 */
package ch.so.agi.gretl.internal.validation;

import ch.ehi.basics.logging.EhiLogger;
import ch.ehi.basics.logging.LogListener;
import ch.ehi.basics.settings.Settings;
import ch.so.agi.gretl.internal.InterlisTaskException;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.interlis2.validator.Validator;

public final class InterlisValidationSupport {

  public boolean validateCsv(InterlisValidationRequest request) {
    Settings settings = settings(request);
    // The header flag always sets a value, "header" or "data". Delimiter, separator and encoding
    // are set only when non-null, leaving the library default otherwise.
    settings.setValue("ch.interlis.ioxwkf.dbtools.firstLine",
        request.firstLineIsHeader() ? "header" : "data");
    if (request.valueDelimiter() != null) {
      settings.setValue("ch.interlis.ioxwkf.dbtools.valueDelimiter",
          singleCharacter("valueDelimiter", request.valueDelimiter()));
    }
    if (request.valueSeparator() != null) {
      settings.setValue("ch.interlis.ioxwkf.dbtools.valueSeparator",
          singleCharacter("valueSeparator", request.valueSeparator()));
    }
    if (request.encoding() != null) {
      settings.setValue("ch.interlis.iom_j.csv.encoding", request.encoding());
    }
    // The validator is created and run inside the supplier, so it only starts after
    // requireFunctions has registered its log listener.
    return requireFunctions(() -> new CsvValidatorImpl().validate(paths(request), settings));
  }

  public boolean validateJson(InterlisValidationRequest request) {
    Settings settings = settings(request);
    return requireFunctions(() -> new JsonValidatorImpl().validate(paths(request), settings));
  }

  public boolean validateGpkg(InterlisValidationRequest request) {
    Settings settings = settings(request);
    settings.setValue("ch.interlis.ioxwkf.dbtools.gpkgTable", request.tableName());
    return requireFunctions(() -> new GpkgValidatorImpl().validate(paths(request), settings));
  }

  public boolean validateShp(InterlisValidationRequest request) {
    Settings settings = settings(request);
    if (request.encoding() != null) {
      settings.setValue("ch.interlis.ioxwkf.shp.encoding", request.encoding());
    }
    return requireFunctions(() -> new ShpValidatorImpl().validate(paths(request), settings));
  }

  // Runs the validation and fails if the log reports INTERLIS functions without implementation
  private boolean requireFunctions(BooleanSupplier validation) {
    // Synchronized, so listener calls from more than one thread stay consistent. LinkedHashSet
    // keeps messages in first-seen order and drops repeats.
    Set<String> missing = Collections.synchronizedSet(new LinkedHashSet<>());
    LogListener listener = event -> {
      String text = event.getEventMsg();
      // A message counts only if it contains both "Function" and "is not yet implemented".
      if (text != null && text.contains("Function")
          && text.contains("is not yet implemented")) {
        missing.add(text);
      }
    };
    EhiLogger logger = EhiLogger.getInstance();
    logger.addListener(listener);
    try {
      boolean valid = validation.getAsBoolean();
      // Any missing function makes the run throw, even when the validator returned true.
      if (!missing.isEmpty()) {
        throw new InterlisTaskException(
            "VALIDATION_FUNCTION_MISSING",
            "Required INTERLIS function has no implementation: " + String.join("; ", missing),
            "validation",
            Optional.empty(),
            null);
      }
      return valid;
    } finally {
      // Runs on success and on exceptions alike. Without it, the listener would stay on the shared
      // logger and keep collecting from later runs.
      logger.removeListener(listener);
    }
  }

  private Settings settings(InterlisValidationRequest request) {
    Settings settings = new Settings();
    // The custom function map is reloaded for every call, using this class's class loader.
    settings.setTransientObject("ch.interlis.iox_j.validator.customFunctions",
        ValidationFunctions.load(InterlisValidationSupport.class.getClassLoader()));
    settings.setValue("org.interlis2.validator.disablestdlogger", "true");
    if (!request.modelNames().isEmpty()) {
      // Multiple names are joined with semicolons, for example ["A", "B"] becomes "A;B". Empty
      // lists leave the key unset.
      settings.setValue("org.interlis2.validator.modelNames", String.join(";", request.modelNames()));
    }
    if (!request.modelDirectories().isEmpty()) {
      settings.setValue("org.interlis2.validator.ilidirs", String.join(";", request.modelDirectories()));
    }
    // Both the config pair and the meta-config pair allow at most one of file or repository id.
    mutuallyExclusive(settings, "org.interlis2.validator.configfile", request.configFile(),
        request.configRepositoryId(), "configFile", "configRepositoryId");
    mutuallyExclusive(settings, "org.interlis2.validator.metaconfigfile", request.metaConfigFile(),
        request.metaConfigRepositoryId(), "metaConfigFile", "metaConfigRepositoryId");
    if (request.forceTypeValidation()) {
      settings.setValue("org.interlis2.validator.forcetypevalidation", "true");
    }
    if (request.disableAreaValidation()) {
      settings.setValue("org.interlis2.validator.disableareavalidation", "true");
    }
    if (request.multiplicityOff()) {
      settings.setValue(Validator.SETTING_MULTIPLICITY_VALIDATION, "off");
    }
    if (request.allObjectsAccessible()) {
      settings.setValue("org.interlis2.validator.allobjectsaccessible", "true");
    }
    if (request.skipPolygonBuilding()) {
      settings.setValue("ch.interlis.iox_j.validator.doItfLinetables", "doItfLinetables");
    }
    if (request.logFile() != null) {
      // Log paths are made absolute, so relative paths resolve against the current working
      // directory at this point.
      settings.setValue("org.interlis2.validator.log",
          request.logFile().toAbsolutePath().toString());
    }
    if (request.xtfLogFile() != null) {
      settings.setValue("org.interlis2.validator.xtflog",
          request.xtfLogFile().toAbsolutePath().toString());
    }
    if (request.proxy() != null) {
      settings.setValue("ch.interlis.ili2c.http_proxy_host", request.proxy());
    }
    if (request.proxyPort() != null) {
      settings.setValue("ch.interlis.ili2c.http_proxy_port", request.proxyPort().toString());
    }
    return settings;
  }

  private void mutuallyExclusive(
      Settings settings,
      String key,
      Path file,
      String repositoryId,
      String fileMethod,
      String repositoryMethod)
  {
    // When both are given, the message names the two builder methods, for example "Use either
    // configFile(...) or configRepositoryId(...), not both." When neither is given, the key is
    // left unset.
    if (file != null && repositoryId != null) {
      throw new InterlisTaskException(
          "VALIDATION_CONFIG",
          "Use either " + fileMethod + "(...) or " + repositoryMethod + "(...), not both.",
          "configuration",
          Optional.empty(),
          null);
    }
    if (file != null) {
      settings.setValue(key, file.toAbsolutePath().toString());
    } else if (repositoryId != null) {
      settings.setValue(key, repositoryId);
    }
  }

  /**
   * Converts data files to absolute path strings in request order.
   */
  private String[] paths(InterlisValidationRequest request) {
    List<String> paths = new ArrayList<>();
    for (Path path : request.dataFiles()) {
      paths.add(path.toAbsolutePath().toString());
    }
    return paths.toArray(String[]::new);
  }

  private String singleCharacter(String name, String value) {
    // length() counts UTF-16 units, so ";" passes while "||" fails, and so does a single character
    // outside the basic plane.
    if (value.length() != 1) {
      throw new InterlisTaskException(
          "VALIDATION_CONFIG",
          name + " must be a single character",
          "configuration",
          Optional.empty(),
          null);
    }
    return value;
  }
}
