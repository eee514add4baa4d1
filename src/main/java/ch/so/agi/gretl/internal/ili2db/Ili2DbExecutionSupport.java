package ch.so.agi.gretl.internal.ili2db;

import ch.ehi.basics.logging.EhiLogger;
import ch.ehi.ili2db.base.Ili2db;
import ch.ehi.ili2db.base.Ili2dbException;
import ch.ehi.ili2db.gui.Config;
import ch.so.agi.gretl.internal.InterlisTaskException;

import java.lang.reflect.RecordComponent;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Runs ili2db once per input, output or dataset of a request, each run with a Config of its own.
 * Setting keys: dburl, dbusr, dbpwd and dbschema (POSTGIS) or dbfile (GEOPACKAGE, DUCKDB); models
 * and modeldir; xtffile (the transfer file or repository id read, or the file written); dataset
 * (the dataset name); log (the log file); every other request component that is set (non-null,
 * true, non-empty) under its component name; then every options entry under its own name. Lists
 * are joined with ';', other values given as text.
 */
public final class Ili2DbExecutionSupport {
    /** Components that the fixed keys above cover or that steer the runs. */
    private static final Set<String> OWN_KEYS = Set.of("database", "databaseFile", "schema",
            "modelNames", "modelDirectories", "datasetNames", "datasetFiles", "dataFiles",
            "repositoryDataIds", "logFile", "failOnException", "options");

    public void executeSchemaImport(Ili2DbRequest request, Ili2DbFlavor flavor) {
        run(request, flavor, Config.FC_SCHEMAIMPORT, null, null);
    }

    public void executeImport(Ili2DbRequest request, Ili2DbFlavor flavor, int function) {
        List<String> inputs = new ArrayList<>();
        request.dataFiles().forEach(file -> inputs.add(file.toString()));
        inputs.addAll(request.repositoryDataIds());
        runEach(request, flavor, function, inputs);
    }

    public void executeExport(Ili2DbRequest request, Ili2DbFlavor flavor) {
        if (request.dataFiles().isEmpty()) {
            fail(request, new IllegalArgumentException("Export requires an output file in dataFiles"));
        }
        runEach(request, flavor, Config.FC_EXPORT,
                request.dataFiles().stream().map(Path::toString).toList());
    }

    public void executeDatasetOperation(Ili2DbRequest request, Ili2DbFlavor flavor, int function) {
        List<String> names = names(request, List.of());
        if (names != null && names.isEmpty()) {
            run(request, flavor, function, null, null);
        } else if (names != null) {
            names.forEach(name -> run(request, flavor, function, null, name));
        }
    }

    /** One run per file, paired by position with the dataset names when there are any. */
    private void runEach(Ili2DbRequest request, Ili2DbFlavor flavor, int function, List<String> files) {
        List<String> names = names(request, files);
        for (int i = 0; names != null && i < files.size(); i++) {
            run(request, flavor, function, files.get(i), names.isEmpty() ? null : names.get(i));
        }
    }

    /** The dataset names, or null when they cannot be resolved and failOnException is false. */
    private List<String> names(Ili2DbRequest request, List<String> inputs) {
        try {
            return Ili2DbDatasetNames.resolve(request, inputs);
        } catch (IllegalArgumentException e) {
            fail(request, e);
            return null;
        }
    }

    private void run(Ili2DbRequest request, Ili2DbFlavor flavor, int function, String xtffile, String dataset) {
        Config config = new Config();
        config.setFunction(function);
        if (flavor == Ili2DbFlavor.POSTGIS) {
            config.setValue("dburl", request.database().jdbcUrl());
            config.setValue("dbusr", request.database().user());
            config.setValue("dbpwd", request.database().password());
            config.setValue("dbschema", request.schema());
        } else {
            config.setValue("dbfile", text(request.databaseFile()));
        }
        set(config, "models", request.modelNames());
        set(config, "modeldir", request.modelDirectories());
        config.setValue("xtffile", xtffile);
        config.setValue("dataset", dataset);
        config.setValue("log", text(request.logFile()));
        for (RecordComponent component : Ili2DbRequest.class.getRecordComponents()) {
            if (!OWN_KEYS.contains(component.getName())) {
                try {
                    set(config, component.getName(), component.getAccessor().invoke(request));
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        request.options().forEach((name, value) -> config.setValue(name, text(value)));
        try {
            Ili2db.run(config, null);
        } catch (Ili2dbException e) {
            fail(request, e);
        }
    }

    private static void set(Config config, String key, Object value) {
        if (value != null && !Boolean.FALSE.equals(value) && !(value instanceof List<?> list && list.isEmpty())) {
            config.setValue(key, text(value));
        }
    }

    private static String text(Object value) {
        if (value instanceof List<?> list) {
            return list.stream().map(String::valueOf).collect(Collectors.joining(";"));
        }
        return value == null ? null : value.toString();
    }

    private static void fail(Ili2DbRequest request, Exception e) {
        if (request.failOnException()) {
            throw new InterlisTaskException("ILI2DB", "ili2db failed: " + e.getMessage(), "ili2db",
                    Optional.ofNullable(request.logFile()), e);
        }
        EhiLogger.logError("ili2db failed: " + e.getMessage());
    }
}
