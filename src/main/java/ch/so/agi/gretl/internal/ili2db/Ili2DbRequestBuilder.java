/*
 * Collects the settings for one ili2db run in mutable public fields and turns them into an
 * Ili2DbRequest. Callers create the builder, assign only the fields they need, then call build().
 * Unassigned fields keep their defaults. Lists default to empty lists, options to an empty map,
 * failOnException to true, the other booleans to false and the remaining references to null.
 */
package ch.so.agi.gretl.internal.ili2db;

import ch.so.agi.gretl.internal.sql.DatabaseSpec;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

public final class Ili2DbRequestBuilder {

  public Ili2DbRequestBuilder() {
  }

  public DatabaseSpec database;
  public Path databaseFile;
  public String schema;
  /**
   * List.of() is immutable, so calling add on this default throws UnsupportedOperationException.
   * Callers assign a new list instead of adding to this one.
   */
  public List<String> modelNames = List.of();
  public List<String> modelDirectories = List.of();
  public List<String> baskets = List.of();
  public List<String> topics = List.of();
  public List<String> datasetNames = List.of();
  public List<Path> datasetFiles = List.of();
  public List<Path> dataFiles = List.of();
  public List<String> repositoryDataIds = List.of();
  public Path iliFile;
  public Path iliMetaAttrsFile;
  public Path preScript;
  public Path postScript;
  public Path logFile;
  public Path validConfigFile;
  public boolean importTid;
  public boolean exportTid;
  public boolean importBid;
  public boolean deleteData;
  public boolean trace;
  public boolean disableValidation;
  public boolean disableAreaValidation;
  public boolean forceTypeValidation;
  public boolean strokeArcs;
  public boolean skipPolygonBuilding;
  public boolean skipGeometryErrors;
  public boolean iligml20;
  public boolean disableRounding;
  /**
   * This is the only flag that defaults to true. A build without assigning it asks for failure on
   * exceptions.
   */
  public boolean failOnException = true;
  public boolean export3;
  public boolean oneGeomPerTable;
  public boolean setupPgExt;
  public boolean createEnumTabs;
  public boolean createGeomIdx;
  public boolean createMetaInfo;
  public boolean coalesceJson;
  public boolean nameByTopic;
  public boolean createBasketCol;
  public boolean createTidCol;
  public boolean createDatasetCol;
  public boolean createFk;
  public boolean createFkIdx;
  public boolean createUnique;
  public boolean createStdCols;
  public String defaultSrsAuth;
  public String defaultSrsCode;
  public Path dropScript;
  public Path createScript;
  public String metaConfig;
  public String tidColumnName;
  /**
   * maxNameLength, idSeqMin and idSeqMax are boxed types, so null can stand for "not set", which a
   * primitive zero could not.
   */
  public Integer maxNameLength;
  public Long idSeqMin;
  public Long idSeqMax;
  public String translation;
  /**
   * Defaults to an empty immutable map, so callers replace it rather than putting entries into it.
   */
  public Map<String, Object> options = Map.of();

  /**
   * Passes the current field values as they stand, with no checks here, positionally in field
   * declaration order. The argument order must match Ili2DbRequest's constructor. Many
   * neighbouring parameters share a type, such as the long run of booleans, so swapping two of
   * them would still compile. Later field changes do not affect a request already built, except
   * through list or map objects the builder and request may share.
   */
  public Ili2DbRequest build() {
    return new Ili2DbRequest(
        database,
        databaseFile,
        schema,
        modelNames,
        modelDirectories,
        baskets,
        topics,
        datasetNames,
        datasetFiles,
        dataFiles,
        repositoryDataIds,
        iliFile,
        iliMetaAttrsFile,
        preScript,
        postScript,
        logFile,
        validConfigFile,
        importTid,
        exportTid,
        importBid,
        deleteData,
        trace,
        disableValidation,
        disableAreaValidation,
        forceTypeValidation,
        strokeArcs,
        skipPolygonBuilding,
        skipGeometryErrors,
        iligml20,
        disableRounding,
        failOnException,
        export3,
        oneGeomPerTable,
        setupPgExt,
        createEnumTabs,
        createGeomIdx,
        createMetaInfo,
        coalesceJson,
        nameByTopic,
        createBasketCol,
        createTidCol,
        createDatasetCol,
        createFk,
        createFkIdx,
        createUnique,
        createStdCols,
        defaultSrsAuth,
        defaultSrsCode,
        dropScript,
        createScript,
        metaConfig,
        tidColumnName,
        maxNameLength,
        idSeqMin,
        idSeqMax,
        translation,
        options);
  }
}
