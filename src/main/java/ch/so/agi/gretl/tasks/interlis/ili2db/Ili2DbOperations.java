/*
 * Defines eleven operation types that run ili2db against PostgreSQL/PostGIS, a GeoPackage file or
 * a DuckDB file, each built from one Kind by the shared type factory. The factory decides which
 * input fields a kind exposes, gives each field a converter and a setter, and composes a sample
 * script. While the task is configured, each field writes its converted value into a Builder:
 * either into a named Builder field or, for the many pass-through options, into a map keyed by
 * option name. Builder.build then freezes these values into an immutable Request. At run time a
 * Handler for the same Kind copies the Request into an Ili2DbRequestBuilder, builds the request
 * that is passed on and calls the matching Ili2DbExecutionSupport method, returning the configured
 * log path as the Result.
 */
package ch.so.agi.gretl.tasks.interlis.ili2db;

import ch.ehi.ili2db.gui.Config;
import ch.so.agi.gretl.internal.formats.FormatTaskSupport;
import ch.so.agi.gretl.internal.ili2db.Ili2DbExecutionSupport;
import ch.so.agi.gretl.internal.ili2db.Ili2DbFlavor;
import ch.so.agi.gretl.internal.ili2db.Ili2DbRequest;
import ch.so.agi.gretl.internal.ili2db.Ili2DbRequestBuilder;
import ch.so.agi.gretl.internal.sql.DatabaseSpec;
import ch.so.agi.gretl.runtime.api.ConfigBuilder;
import ch.so.agi.gretl.runtime.api.Fields;
import ch.so.agi.gretl.runtime.api.InputField;
import ch.so.agi.gretl.runtime.api.OperationContext;
import ch.so.agi.gretl.runtime.api.OperationHandler;
import ch.so.agi.gretl.runtime.api.OperationType;
import ch.so.agi.gretl.runtime.api.OutputField;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Function;

/**
 * Its only public entry points are the eleven factory methods and the nested types. Each factory
 * call builds a new OperationType with new field lists, because type allocates everything again on
 * every call.
 */
public final class Ili2DbOperations {
    /**
     * Each constant fixes both the target database and the ili2db action. The PG_ prefix matters:
     * Handler detects PostgreSQL by the constant's name, while type uses an explicit switch. A new
     * PostgreSQL kind must therefore keep the prefix and also be added to that switch.
     */
    public enum Kind {
        PG_SCHEMA, PG_IMPORT, PG_REPLACE, PG_UPDATE, PG_EXPORT, PG_DELETE, PG_VALIDATE,
        GPKG_IMPORT, DUCKDB_SCHEMA, DUCKDB_IMPORT, DUCKDB_EXPORT
    }

    /**
     * Private so that the class is used only through its static factories.
     */
    private Ili2DbOperations() {
    }

    /**
     * The second argument is the symbol that the sample script names in task('run', ...). The
     * third is the human-readable description.
     */
    public static OperationType<Request, Result> pgSchema() {
        return type(Kind.PG_SCHEMA, "gretl.ili2pg-import-schema", "Ili2pgImportSchema",
                "Import an INTERLIS schema into PostgreSQL/PostGIS");
    }

    /**
     * Handler runs this with executeImport, the POSTGIS flavor and FC_IMPORT. Here dataFiles is a
     * required field.
     */
    public static OperationType<Request, Result> pgImport() {
        return type(Kind.PG_IMPORT, "gretl.ili2pg-import", "Ili2pgImport",
                "Import INTERLIS transfer files into PostgreSQL/PostGIS");
    }

    /**
     * Exposes the same fields as pgImport. Only the function code that Handler passes differs
     * (FC_REPLACE).
     */
    public static OperationType<Request, Result> pgReplace() {
        return type(Kind.PG_REPLACE, "gretl.ili2pg-replace", "Ili2pgReplace",
                "Replace datasets in PostgreSQL/PostGIS");
    }

    /**
     * Exposes the same fields as pgImport. Handler passes FC_UPDATE instead.
     */
    public static OperationType<Request, Result> pgUpdate() {
        return type(Kind.PG_UPDATE, "gretl.ili2pg-update", "Ili2pgUpdate",
                "Update PostgreSQL/PostGIS data");
    }

    /**
     * dataFiles is optional here. Only the two export kinds gain the export3 field and the
     * exportModels option.
     */
    public static OperationType<Request, Result> pgExport() {
        return type(Kind.PG_EXPORT, "gretl.ili2pg-export", "Ili2pgExport",
                "Export PostgreSQL/PostGIS data to INTERLIS");
    }

    /**
     * Handler runs this through executeDatasetOperation with FC_DELETE. Its sample script is the
     * only one that leaves out modelNames and modelDirectories.
     */
    public static OperationType<Request, Result> pgDelete() {
        return type(Kind.PG_DELETE, "gretl.ili2pg-delete", "Ili2pgDelete",
                "Delete datasets from PostgreSQL/PostGIS");
    }

    /**
     * Shares the dataset-operation path with pgDelete, but with FC_VALIDATE. dataFiles is
     * optional.
     */
    public static OperationType<Request, Result> pgValidate() {
        return type(Kind.PG_VALIDATE, "gretl.ili2pg-validate", "Ili2pgValidate",
                "Validate PostgreSQL/PostGIS data");
    }

    /**
     * The only kind with GeoPackage-specific mapping fields, and the only one whose sample script
     * is a fixed text block.
     */
    public static OperationType<Request, Result> gpkgImport() {
        return type(Kind.GPKG_IMPORT, "gretl.ili2gpkg-import", "Ili2gpkgImport",
                "Import INTERLIS transfer files into a GeoPackage");
    }

    /**
     * A schema kind: it has no dataFiles or dataset fields. Instead it exposes iliFile, the schema
     * switches and the schema options.
     */
    public static OperationType<Request, Result> duckdbSchema() {
        return type(Kind.DUCKDB_SCHEMA, "gretl.ili2duckdb-import-schema", "Ili2duckdbImportSchema",
                "Import an INTERLIS schema into DuckDB");
    }

    public static OperationType<Request, Result> duckdbImport() {
        return type(Kind.DUCKDB_IMPORT, "gretl.ili2duckdb-import", "Ili2duckdbImport",
                "Import INTERLIS transfer files into DuckDB");
    }

    /**
     * Handler runs this through executeExport with the DUCKDB flavor. Its sample declares both a
     * database and an output parameter.
     */
    public static OperationType<Request, Result> duckdbExport() {
        return type(Kind.DUCKDB_EXPORT, "gretl.ili2duckdb-export", "Ili2duckdbExport",
                "Export DuckDB data to INTERLIS");
    }

    /**
     * Builds the ordered list of input fields for one kind, plus the log output and a sample
     * script. Field names stay unique per kind because blocks that reuse a name are never both
     * active. For example, defaultSrsCode comes either from the GeoPackage block or from the
     * schema block, and no kind is both GPKG_IMPORT and a schema kind.
     */
    private static OperationType<Request, Result> type(
            Kind kind, String id, String symbol, String desc) {
        // True for exactly the seven PG_ constants. This must agree with the name-prefix test in
        // Handler.execute.
        boolean pg = switch (kind) {
            case PG_SCHEMA, PG_IMPORT, PG_REPLACE, PG_UPDATE, PG_EXPORT, PG_DELETE, PG_VALIDATE -> true;
            default -> false;
        };
        // Read only when the sample script is composed. There, for the non-GeoPackage file kinds,
        // it adds a 'database' path parameter.
        boolean file = !pg;
        // Each kind sets exactly one of schema, importLike, export and datasetOnly. Checking case
        // by case: two schema kinds, five import-like, two export and two dataset-only kinds, for
        // eleven in all.
        boolean schema = kind == Kind.PG_SCHEMA || kind == Kind.DUCKDB_SCHEMA;
        boolean importLike = kind == Kind.PG_IMPORT || kind == Kind.PG_REPLACE
                || kind == Kind.PG_UPDATE || kind == Kind.GPKG_IMPORT || kind == Kind.DUCKDB_IMPORT;
        boolean export = kind == Kind.PG_EXPORT || kind == Kind.DUCKDB_EXPORT;
        boolean datasetOnly = kind == Kind.PG_DELETE || kind == Kind.PG_VALIDATE;
        // Insertion order here is the order in which the fields are handed to OperationType.
        List<InputField<Request, ?>> fields = new ArrayList<>();
        if (pg) {
            // A required connection alias, not a URL. Handler resolves it into a DatabaseSpec
            // through FormatTaskSupport.database.
            fields.add(field("database", "text", "PostgreSQL database alias", true, null,
                    "database = 'db'", FormatTaskSupport::text, (b, v) -> b.database = v));
            // Optional with no default, so an unset schema reaches the ili2db request as null.
            fields.add(field("schema", "text", "Database schema", false, null,
                    "schema = 'public'", FormatTaskSupport::text, (b, v) -> b.schema = v));
        } else {
            // GeoPackage and DuckDB targets take a required file path instead of an alias. For
            // these kinds Handler leaves the DatabaseSpec null.
            fields.add(field("databaseFile", "path", "Database file", true, null,
                    "databaseFile = file('data/db.gpkg')", FormatTaskSupport::path,
                    (b, v) -> b.databaseFile = v));
            // GeoPackage import has no schema-options block, so these mapping switches are named
            // fields. For schema kinds, coalesceJson and nameByTopic instead arrive through the
            // options map.
            if (kind == Kind.GPKG_IMPORT) {
                fields.add(field("defaultSrsCode", "text", "Default SRS code", false, null,
                        "defaultSrsCode = '2056'", FormatTaskSupport::text,
                        (b, v) -> b.defaultSrsCode = v));
                fields.add(field("coalesceJson", "boolean", "Coalesce JSON structures", false,
                        false, "coalesceJson = true", FormatTaskSupport::bool,
                        (b, v) -> b.coalesceJson = v));
                fields.add(field("nameByTopic", "boolean", "Use topic-qualified names", false,
                        false, "nameByTopic = true", FormatTaskSupport::bool,
                        (b, v) -> b.nameByTopic = v));
                fields.add(field("createEnumTabs", "boolean", "Create enum tables", false, false,
                        "createEnumTabs = true", FormatTaskSupport::bool,
                        (b, v) -> b.createEnumTabs = v));
                fields.add(field("createMetaInfo", "boolean", "Create meta information", false, false,
                        "createMetaInfo = true", FormatTaskSupport::bool,
                        (b, v) -> b.createMetaInfo = v));
                fields.add(field("createGeomIdx", "boolean", "Create geometry index", false, false,
                        "createGeomIdx = true", FormatTaskSupport::bool,
                        (b, v) -> b.createGeomIdx = v));
            }
        }
        // A schema kind can take its model by names plus directories or from an iliFile. None of
        // these fields is marked required.
        if (schema) {
            fields.add(field("modelNames", "list", "INTERLIS model names", false, List.<String>of(),
                    "modelNames = ['Model']", FormatTaskSupport::strings,
                    (b, v) -> b.modelNames = v));
            fields.add(field("modelDirectories", "list", "Model directories", false, List.<String>of(),
                    "modelDirectories = [file('models')]", FormatTaskSupport::pathStrings,
                    (b, v) -> b.modelDirectories = v));
            fields.add(field("iliFile", "path", "INTERLIS model file", false, null,
                    "iliFile = file('model.ili')", FormatTaskSupport::path,
                    (b, v) -> b.iliFile = v));
            fields.add(field("defaultSrsCode", "text", "Default SRS code", false, null,
                    "defaultSrsCode = '2056'", FormatTaskSupport::text,
                    (b, v) -> b.defaultSrsCode = v));
            fields.add(field("createBasketCol", "boolean", "Create basket column", false, false,
                    "createBasketCol = true", FormatTaskSupport::bool,
                    (b, v) -> b.createBasketCol = v));
            fields.add(field("createTidCol", "boolean", "Create t_id column", false, false,
                    "createTidCol = true", FormatTaskSupport::bool,
                    (b, v) -> b.createTidCol = v));
            fields.add(field("createEnumTabs", "boolean", "Create enum tables", false, false,
                    "createEnumTabs = true", FormatTaskSupport::bool, (b, v) -> b.createEnumTabs = v));
            fields.add(field("createGeomIdx", "boolean", "Create geometry index", false, false,
                    "createGeomIdx = true", FormatTaskSupport::bool, (b, v) -> b.createGeomIdx = v));
            fields.add(field("createMetaInfo", "boolean", "Create meta information", false, false,
                    "createMetaInfo = true", FormatTaskSupport::bool, (b, v) -> b.createMetaInfo = v));
        }
        // Only import-like, export and dataset-only kinds accept transfer files and dataset
        // selection.
        if (importLike || export || datasetOnly) {
            // The required flag works out true only for import-like kinds. For PG_IMPORT, !false
            // && !false gives true; for PG_EXPORT, !true gives false; for PG_DELETE, !false &&
            // !true gives false.
            fields.add(field("dataFiles", "list", "Transfer files", !export && !datasetOnly,
                    List.<Path>of(), "dataFiles = [file('data.xtf')]", FormatTaskSupport::paths,
                    (b, v) -> b.dataFiles = v));
            fields.add(field("modelNames", "list", "INTERLIS model names", false, List.<String>of(),
                    "modelNames = ['Model']", FormatTaskSupport::strings,
                    (b, v) -> b.modelNames = v));
            fields.add(field("modelDirectories", "list", "Model directories", false, List.<String>of(),
                    "modelDirectories = [file('models')]", FormatTaskSupport::pathStrings,
                    (b, v) -> b.modelDirectories = v));
            // Dataset names can be given directly here or taken from the datasetFiles described
            // next. Both default to empty lists.
            fields.add(field("datasetNames", "list", "Dataset names", false, List.<String>of(),
                    "datasetNames = ['DatasetA']", FormatTaskSupport::strings,
                    (b, v) -> b.datasetNames = v));
            fields.add(field("datasetFiles", "list", "Files whose names provide dataset names",
                    false, List.<Path>of(), "datasetFiles = [file('DatasetA.txt')]",
                    FormatTaskSupport::paths, (b, v) -> b.datasetFiles = v));
        }
        // The same five kinds as importLike. Only these accept ilidata repository ids and the t_id
        // and delete-before-import switches.
        if (kind == Kind.PG_IMPORT || kind == Kind.PG_REPLACE || kind == Kind.PG_UPDATE
                || kind == Kind.GPKG_IMPORT || kind == Kind.DUCKDB_IMPORT) {
            fields.add(field("repositoryDataIds", "list", "ilidata repository ids", false,
                    List.<String>of(), "repositoryDataIds = ['ilidata:...']", FormatTaskSupport::strings,
                    (b, v) -> b.repositoryDataIds = v));
            // Boolean fields default to false as a present Optional, unlike the null defaults,
            // which become Optional.empty in field.
            fields.add(field("importTid", "boolean", "Import t_id", false, false,
                    "importTid = true", FormatTaskSupport::bool, (b, v) -> b.importTid = v));
            fields.add(field("deleteData", "boolean", "Delete data before import", false, false,
                    "deleteData = true", FormatTaskSupport::bool, (b, v) -> b.deleteData = v));
        }
        if (export) {
            // Offered only to the two export kinds.
            fields.add(field("export3", "boolean", "Export INTERLIS 2.3", false, false,
                    "export3 = true", FormatTaskSupport::bool, (b, v) -> b.export3 = v));
        }
        // Every kind takes an optional log path. The same path is echoed back through the Result
        // output.
        fields.add(field("logFile", "path", "ili2db log file", false, null,
                "logFile = workPath('ili2db.log')", FormatTaskSupport::path,
                (b, v) -> b.logFile = v));
        // Defaults to true, as the Builder field does, so an ili2db failure fails the task unless
        // it is explicitly set to false.
        fields.add(field("failOnException", "boolean", "Fail on ili2db exception", false, true,
                "failOnException = false", FormatTaskSupport::bool,
                (b, v) -> b.failOnException = v));
        // These pass-through options apply to every kind, PostgreSQL ones included. They land in
        // Builder.options, not in named Request fields.
        addOptions(fields, commonOptions());
        // Schema kinds alone get the extra mapping options, appended after the common ones.
        if (schema) addOptions(fields, schemaOptions());
        // exportModels is a list option, so optionField converts it with
        // FormatTaskSupport::strings.
        if (export) addOptions(fields, List.of(new OptionSpec(
                "exportModels", "list", "Export models", List.of(), "exportModels = ['Model']")));
        // The single output reads Result.logFile. It is not required because the path is null when
        // logFile was never set.
        OutputField<Result, Path> log = Fields.output(
                "logFile", "path", "ili2db log file", false, Result::logFile);
        // Because + binds tighter than ?:, the whole concatenation after the colon is the else
        // branch. For DUCKDB_EXPORT it yields 'database' and 'output' parameters, then
        // databaseFile = parameter('database'), modelNames, modelDirectories, datasetNames =
        // ['Beispiel'] and dataFiles = [parameter('output')], then defaults 'run'.
        return new OperationType<>(id, symbol, desc, Request.class, Result.class, Builder::new,
                () -> new Handler(kind), fields, List.of(log),
                kind == Kind.GPKG_IMPORT ? """
                parameter('output', type: 'path', required: true, description: 'GeoPackage output')
                task('run', Ili2gpkgImport) {
                    databaseFile = parameter('output')
                    dataFiles = [file('data.xtf')]
                    modelDirectories = [file('models')]
                    defaultSrsCode = '2056'
                }
                defaults 'run'
                """ : (file ? "parameter('database', type: 'path', required: true, "
                        + "description: 'DuckDB database file')\n" : "")
                + (export ? "parameter('output', type: 'path', required: true, "
                        + "description: 'Transfer output file')\n" : "")
                + "task('run', " + symbol + ") {\n    "
                + (pg ? "database = 'db'\n    schema = 'public'"
                        : "databaseFile = parameter('database')")
                + (kind == Kind.PG_DELETE ? "" : "\n    modelNames = ['Beispiel2']\n    "
                        + "modelDirectories = [file('models')]")
                + (schema ? "\n    defaultSrsCode = '2056'\n    createBasketCol = true\n    "
                        + "createTidCol = true" : "\n    datasetNames = ['Beispiel']")
                + (importLike ? "\n    dataFiles = [file('data.xtf')]\n    importTid = true" : "")
                + (export ? "\n    dataFiles = [parameter('output')]" : "") + "\n}\n"
                + "defaults 'run'\n");
    }

    /**
     * Describes one pass-through option. Its type string picks the converter in optionField, and a
     * null defaultValue means the field has no default.
     */
    private record OptionSpec(
            String name, String type, String description, Object defaultValue, String example) {
    }

    /**
     * Built fresh on each call. Boolean options default to false, list options to an empty list,
     * and path, text and integer options have no default.
     */
    private static List<OptionSpec> commonOptions() {
        return List.of(
                new OptionSpec("baskets", "list", "Baskets", List.of(), "baskets = ['b1']"),
                new OptionSpec("topics", "list", "Topics", List.of(), "topics = ['Topic']"),
                new OptionSpec("exportTid", "boolean", "Export t_id", false, "exportTid = true"),
                new OptionSpec("importBid", "boolean", "Import basket id", false, "importBid = true"),
                new OptionSpec("preScript", "path", "Pre script", null, "preScript = file('pre.sql')"),
                new OptionSpec("postScript", "path", "Post script", null, "postScript = file('post.sql')"),
                new OptionSpec("trace", "boolean", "Enable trace", false, "trace = true"),
                new OptionSpec("disableValidation", "boolean", "Disable validation", false,
                        "disableValidation = true"),
                new OptionSpec("disableAreaValidation", "boolean", "Disable area validation", false,
                        "disableAreaValidation = true"),
                new OptionSpec("forceTypeValidation", "boolean", "Force type validation", false,
                        "forceTypeValidation = true"),
                new OptionSpec("strokeArcs", "boolean", "Stroke arcs", false, "strokeArcs = true"),
                new OptionSpec("skipPolygonBuilding", "boolean", "Skip polygon building", false,
                        "skipPolygonBuilding = true"),
                new OptionSpec("skipGeometryErrors", "boolean", "Skip geometry errors", false,
                        "skipGeometryErrors = true"),
                new OptionSpec("iligml20", "boolean", "ILIGML 2.0", false, "iligml20 = true"),
                new OptionSpec("disableRounding", "boolean", "Disable rounding", false,
                        "disableRounding = true"),
                new OptionSpec("proxy", "text", "HTTP proxy", null, "proxy = 'proxy.example'"),
                new OptionSpec("proxyPort", "integer", "HTTP proxy port", null, "proxyPort = 8080"),
                new OptionSpec("validConfigFile", "path", "Validation config file", null,
                        "validConfigFile = file('validation.toml')"),
                new OptionSpec("datasetNamesFromTransferFiles", "boolean",
                        "Derive dataset names from transfer file names", false,
                        "datasetNamesFromTransferFiles = true"),
                new OptionSpec("datasetNameSliceStart", "integer", "Dataset name slice start",
                        null, "datasetNameSliceStart = 0"),
                new OptionSpec("datasetNameSliceEnd", "integer", "Dataset name slice end",
                        null, "datasetNameSliceEnd = 8"),
                new OptionSpec("datasetSubstring", "list", "Dataset name substring indices",
                        List.of(), "datasetSubstring = ['0', '4']")
        );
    }

    /**
     * Schema-only mapping options. They are added only when type sees PG_SCHEMA or DUCKDB_SCHEMA.
     */
    private static List<OptionSpec> schemaOptions() {
        return List.of(
                new OptionSpec("oneGeomPerTable", "boolean", "One geometry per table", false,
                        "oneGeomPerTable = true"),
                new OptionSpec("setupPgExt", "boolean", "Setup PostGIS extension", false,
                        "setupPgExt = true"),
                new OptionSpec("dropScript", "path", "Drop script", null,
                        "dropScript = file('drop.sql')"),
                new OptionSpec("createScript", "path", "Create script", null,
                        "createScript = file('create.sql')"),
                new OptionSpec("metaConfig", "text", "Meta configuration", null,
                        "metaConfig = file('meta.ini')"),
                new OptionSpec("defaultSrsAuth", "text", "Default SRS authority", null,
                        "defaultSrsAuth = 'EPSG'"),
                new OptionSpec("createSingleEnumTab", "boolean", "Single enum table", false,
                        "createSingleEnumTab = true"),
                new OptionSpec("createEnumTxtCol", "boolean", "Enum text column", false,
                        "createEnumTxtCol = true"),
                new OptionSpec("createEnumColAsItfCode", "boolean",
                        "Enum column as ITF code", false, "createEnumColAsItfCode = true"),
                new OptionSpec("createEnumTabsWithId", "boolean", "Enum tables with id", false,
                        "createEnumTabsWithId = true"),
                new OptionSpec("createImportTabs", "boolean", "Create import tables", false,
                        "createImportTabs = true"),
                new OptionSpec("beautifyEnumDispName", "boolean", "Beautify enum display names",
                        false, "beautifyEnumDispName = true"),
                new OptionSpec("noSmartMapping", "boolean", "No smart mapping", false,
                        "noSmartMapping = true"),
                new OptionSpec("smart1Inheritance", "boolean", "Smart1 inheritance", false,
                        "smart1Inheritance = true"),
                new OptionSpec("smart2Inheritance", "boolean", "Smart2 inheritance", false,
                        "smart2Inheritance = true"),
                new OptionSpec("coalesceCatalogueRef", "boolean", "Coalesce catalogue references",
                        false, "coalesceCatalogueRef = true"),
                new OptionSpec("coalesceMultiSurface", "boolean", "Coalesce multi surfaces", false,
                        "coalesceMultiSurface = true"),
                new OptionSpec("coalesceMultiLine", "boolean", "Coalesce multi lines", false,
                        "coalesceMultiLine = true"),
                new OptionSpec("expandMultilingual", "boolean", "Expand multilingual", false,
                        "expandMultilingual = true"),
                new OptionSpec("expandStruct", "boolean", "Expand structures", false,
                        "expandStruct = true"),
                new OptionSpec("coalesceArray", "boolean", "Coalesce arrays", false,
                        "coalesceArray = true"),
                new OptionSpec("createTypeConstraint", "boolean", "Create type constraints", false,
                        "createTypeConstraint = true"),
                new OptionSpec("createFk", "boolean", "Create foreign keys", false, "createFk = true"),
                new OptionSpec("createFkIdx", "boolean", "Create FK indexes", false, "createFkIdx = true"),
                new OptionSpec("createUnique", "boolean", "Create unique constraints", false,
                        "createUnique = true"),
                new OptionSpec("createStdCols", "boolean", "Create standard columns", false,
                        "createStdCols = true"),
                new OptionSpec("coalesceJson", "boolean", "Coalesce JSON", false, "coalesceJson = true"),
                new OptionSpec("nameByTopic", "boolean", "Name by topic", false, "nameByTopic = true"),
                new OptionSpec("createNumChecks", "boolean", "Numeric checks", false,
                        "createNumChecks = true"),
                new OptionSpec("createTextChecks", "boolean", "Text checks", false,
                        "createTextChecks = true"),
                new OptionSpec("createDateTimeChecks", "boolean", "Date/time checks", false,
                        "createDateTimeChecks = true"),
                new OptionSpec("createTypeDiscriminator", "boolean", "Type discriminator", false,
                        "createTypeDiscriminator = true"),
                new OptionSpec("disableNameOptimization", "boolean", "Disable name optimization",
                        false, "disableNameOptimization = true"),
                new OptionSpec("sqlEnableNull", "boolean", "SQL NULL enabled", false,
                        "sqlEnableNull = true"),
                new OptionSpec("sqlColsAsText", "boolean", "SQL columns as text", false,
                        "sqlColsAsText = true"),
                new OptionSpec("sqlExtRefCols", "boolean", "SQL external ref columns", false,
                        "sqlExtRefCols = true"),
                new OptionSpec("keepAreaRef", "boolean", "Keep area references", false,
                        "keepAreaRef = true"),
                new OptionSpec("createDatasetCol", "boolean", "Create dataset column", false,
                        "createDatasetCol = true"),
                new OptionSpec("translation", "text", "Translation", null, "translation = 'de'"),
                new OptionSpec("tidColumnName", "text", "t_id column name", null,
                        "tidColumnName = 't_id'"),
                new OptionSpec("idSeqMin", "integer", "ID sequence minimum", null, "idSeqMin = 1"),
                new OptionSpec("idSeqMax", "integer", "ID sequence maximum", null,
                        "idSeqMax = 999999"),
                new OptionSpec("maxNameLength", "integer", "Maximum SQL name length", null,
                        "maxNameLength = 60")
        );
    }

    private static void addOptions(
            List<InputField<Request, ?>> fields, List<OptionSpec> specs) {
        // Appends in spec order, after all the named fields already in the list.
        for (OptionSpec spec : specs) fields.add(optionField(spec));
    }

    /**
     * Turns one OptionSpec into an optional InputField. Its setter stores the converted value in
     * Builder.options under the option's name.
     */
    private static InputField<Request, ?> optionField(OptionSpec spec) {
        Object defaultValue = spec.defaultValue();
        // A type string not matched by an explicit case falls to the default branch, which treats
        // the value as text.
        Function<Object, Object> converter = switch (spec.type()) {
            case "boolean" -> FormatTaskSupport::bool;
            // The id sequence bounds are Long values, so they are not cut to int.
            case "integer" -> spec.name().startsWith("idSeq")
                    ? value -> value instanceof Number n ? n.longValue() : Long.valueOf(FormatTaskSupport.text(value))
                    : FormatTaskSupport::integer;
            // Used for preScript, postScript, validConfigFile, dropScript and createScript.
            case "path" -> FormatTaskSupport::path;
            // Every list option, such as baskets, topics or datasetSubstring, is stored as a list
            // of strings.
            case "list" -> FormatTaskSupport::strings;
            // metaConfig is declared as text but also accepts a path value
            default -> spec.name().equals("metaConfig")
                    ? value -> value instanceof Path path ? path.toString() : FormatTaskSupport.text(value)
                    : FormatTaskSupport::text;
        };
        // The setter casts to Builder, so it works only on a builder created by the Builder::new
        // supplier that type registers. A second write for the same name replaces the earlier map
        // entry.
        return new InputField<>(spec.name(), spec.type(), spec.description(), false,
                defaultValue == null ? Optional.empty() : Optional.of(defaultValue),
                List.of(), spec.example(), converter,
                (builder, value) -> ((Builder) builder).options.put(spec.name(), value));
    }

    /**
     * Typed helper for the named fields. It adapts a setter typed on Builder into the setter form
     * that InputField takes by casting the builder.
     */
    private static <T> InputField<Request, T> field(
            String name, String type, String desc, boolean required,
            T defaultValue, String example, Function<Object, T> converter,
            BiConsumer<Builder, T> setter) {
        // A null default becomes Optional.empty. Values such as false or List.of() become present
        // defaults.
        return new InputField<>(name, type, desc, required,
                defaultValue == null ? Optional.empty() : Optional.of(defaultValue),
                List.of(), example, converter, (b, v) -> setter.accept((Builder) b, v));
    }

    /**
     * Immutable snapshot of one task's configuration, handed unchanged to Handler.execute.
     */
    public record Request(
            String database, Path databaseFile, String schema, Path iliFile,
            String defaultSrsCode, List<Path> dataFiles,
            List<String> repositoryDataIds, List<String> modelNames,
            List<String> modelDirectories, List<String> datasetNames,
            List<Path> datasetFiles, boolean importTid, boolean deleteData,
            boolean export3, boolean coalesceJson, boolean nameByTopic,
            boolean createEnumTabs, boolean createMetaInfo, boolean createGeomIdx,
            boolean createBasketCol, boolean createTidCol,
            Path logFile, boolean failOnException, Map<String, Object> options) {
        /**
         * List.copyOf rejects a null list or a null element with NullPointerException. Builder
         * swaps null lists for empty ones, so only element contents can trigger this when
         * building.
         */
        public Request {
            dataFiles = List.copyOf(dataFiles);
            repositoryDataIds = List.copyOf(repositoryDataIds);
            modelNames = List.copyOf(modelNames);
            modelDirectories = List.copyOf(modelDirectories);
            datasetNames = List.copyOf(datasetNames);
            datasetFiles = List.copyOf(datasetFiles);
            // A null map becomes empty. Otherwise the copy is unmodifiable, so later puts into
            // Builder.options do not reach an already built Request.
            options = options == null ? Map.of() : Map.copyOf(options);
        }
    }

    /**
     * Carries only the log path from the Request, not data returned by ili2db.
     */
    public record Result(Path logFile) {
    }

    /**
     * Mutable holder filled first by the field setters and then frozen by build. Its public
     * setters apply the same null rules as the field defaults.
     */
    public static final class Builder implements ConfigBuilder<Request> {
        private String database;
        private Path databaseFile;
        private String schema;
        private Path iliFile;
        private String defaultSrsCode;
        /**
         * Lists start empty rather than null so that the copies in Request's constructor do not
         * throw.
         */
        private List<Path> dataFiles = List.of();
        private List<String> repositoryDataIds = List.of();
        private List<String> modelNames = List.of();
        private List<String> modelDirectories = List.of();
        private List<String> datasetNames = List.of();
        private List<Path> datasetFiles = List.of();
        private boolean importTid;
        private boolean deleteData;
        private boolean export3;
        private boolean coalesceJson;
        private boolean nameByTopic;
        private boolean createEnumTabs;
        private boolean createMetaInfo;
        private boolean createGeomIdx;
        private boolean createBasketCol;
        private boolean createTidCol;
        private Path logFile;
        /**
         * Starts true, so an operation with no failOnException setting still fails on an ili2db
         * exception.
         */
        private boolean failOnException = true;
        /**
         * Final and insertion-ordered. Option fields put their converted values here, keyed by
         * option name.
         */
        private final Map<String, Object> options = new LinkedHashMap<>();
        public void setDatabase(String value) { database = value; }
        public void setDatabaseFile(Path value) { databaseFile = value; }
        public void setSchema(String value) { schema = value; }
        public void setIliFile(Path value) { iliFile = value; }
        public void setDefaultSrsCode(String value) { defaultSrsCode = value; }
        /**
         * A null argument becomes an empty list, which keeps Request's List.copyOf from throwing.
         */
        public void setDataFiles(List<Path> value) { dataFiles = value == null ? List.of() : value; }
        public void setRepositoryDataIds(List<String> value) { repositoryDataIds = value == null ? List.of() : value; }
        public void setModelNames(List<String> value) { modelNames = value == null ? List.of() : value; }
        public void setModelDirectories(List<String> value) { modelDirectories = value == null ? List.of() : value; }
        public void setDatasetNames(List<String> value) { datasetNames = value == null ? List.of() : value; }
        public void setDatasetFiles(List<Path> value) { datasetFiles = value == null ? List.of() : value; }
        /**
         * A null argument counts as false, the same as the field default.
         */
        public void setImportTid(Boolean value) { importTid = Boolean.TRUE.equals(value); }
        public void setDeleteData(Boolean value) { deleteData = Boolean.TRUE.equals(value); }
        public void setExport3(Boolean value) { export3 = Boolean.TRUE.equals(value); }
        public void setCoalesceJson(Boolean value) { coalesceJson = Boolean.TRUE.equals(value); }
        public void setNameByTopic(Boolean value) { nameByTopic = Boolean.TRUE.equals(value); }
        public void setCreateEnumTabs(Boolean value) { createEnumTabs = Boolean.TRUE.equals(value); }
        public void setCreateMetaInfo(Boolean value) { createMetaInfo = Boolean.TRUE.equals(value); }
        public void setCreateGeomIdx(Boolean value) { createGeomIdx = Boolean.TRUE.equals(value); }
        public void setCreateBasketCol(Boolean value) { createBasketCol = Boolean.TRUE.equals(value); }
        public void setCreateTidCol(Boolean value) { createTidCol = Boolean.TRUE.equals(value); }
        public void setLogFile(Path value) { logFile = value; }
        /**
         * Unlike the other boolean setters, null counts as true. Only an explicit false turns off
         * failing.
         */
        public void setFailOnException(Boolean value) { failOnException = value == null || value; }
        /**
         * The Builder can keep being mutated after build without affecting the returned Request,
         * because Request copies every list and the map.
         */
        @Override public Request build() {
            return new Request(database, databaseFile, schema, iliFile, defaultSrsCode,
                    dataFiles, repositoryDataIds, modelNames, modelDirectories,
                    datasetNames, datasetFiles, importTid, deleteData, export3,
                    coalesceJson, nameByTopic, createEnumTabs, createMetaInfo,
                    createGeomIdx, createBasketCol, createTidCol, logFile, failOnException, options);
        }
    }

    /**
     * One Handler per operation type, created with that type's Kind by the supplier in type.
     */
    static final class Handler implements OperationHandler<Request, Result> {
        private final Kind kind;
        Handler(Kind kind) { this.kind = kind; }
        @Override public Result execute(Request request, OperationContext context) {
            // Equivalent to the explicit pg switch in type, because every PostgreSQL constant
            // starts with PG_.
            boolean pg = kind.name().startsWith("PG_");
            // Only PostgreSQL kinds resolve the alias against the context. File kinds pass a null
            // DatabaseSpec and rely on databaseFile.
            DatabaseSpec database = pg
                    ? FormatTaskSupport.database(context, request.database()) : null;
            // Copies each Request component onto the builder one by one. A new Request component
            // must also be copied here, or it never reaches ili2db.
            Ili2DbRequestBuilder builder = new Ili2DbRequestBuilder();
            builder.database = database; builder.databaseFile = request.databaseFile();
            builder.schema = request.schema(); builder.modelNames = request.modelNames();
            builder.modelDirectories = request.modelDirectories(); builder.datasetNames = request.datasetNames();
            builder.datasetFiles = request.datasetFiles(); builder.dataFiles = request.dataFiles();
            builder.repositoryDataIds = request.repositoryDataIds(); builder.iliFile = request.iliFile();
            builder.logFile = request.logFile(); builder.importTid = request.importTid();
            builder.deleteData = request.deleteData(); builder.failOnException = request.failOnException();
            builder.export3 = request.export3(); builder.createEnumTabs = request.createEnumTabs();
            builder.createGeomIdx = request.createGeomIdx(); builder.createMetaInfo = request.createMetaInfo();
            builder.coalesceJson = request.coalesceJson(); builder.nameByTopic = request.nameByTopic();
            builder.createBasketCol = request.createBasketCol(); builder.createTidCol = request.createTidCol();
            builder.defaultSrsCode = request.defaultSrsCode(); builder.options = request.options();
            // This normalized request is what every execution method below receives.
            Ili2DbRequest normalized = builder.build();
            Ili2DbExecutionSupport support = new Ili2DbExecutionSupport();
            // Maps each kind to an execution method, a flavor and, where needed, an ili2db
            // function code. All eleven current constants have a case.
            switch (kind) {
                case PG_SCHEMA -> support.executeSchemaImport(normalized, Ili2DbFlavor.POSTGIS);
                // Import, replace and update share executeImport and differ only in the function
                // code passed.
                case PG_IMPORT -> support.executeImport(normalized, Ili2DbFlavor.POSTGIS, Config.FC_IMPORT);
                case PG_REPLACE -> support.executeImport(normalized, Ili2DbFlavor.POSTGIS, Config.FC_REPLACE);
                case PG_UPDATE -> support.executeImport(normalized, Ili2DbFlavor.POSTGIS, Config.FC_UPDATE);
                // Export needs no function code. executeExport alone picks the export path.
                case PG_EXPORT -> support.executeExport(normalized, Ili2DbFlavor.POSTGIS);
                // Delete and validate share executeDatasetOperation and are told apart only by
                // FC_DELETE and FC_VALIDATE.
                case PG_DELETE -> support.executeDatasetOperation(normalized, Ili2DbFlavor.POSTGIS, Config.FC_DELETE);
                case PG_VALIDATE -> support.executeDatasetOperation(normalized, Ili2DbFlavor.POSTGIS, Config.FC_VALIDATE);
                // GeoPackage import uses the same import path as PostgreSQL, only with the
                // GEOPACKAGE flavor.
                case GPKG_IMPORT -> support.executeImport(normalized, Ili2DbFlavor.GEOPACKAGE, Config.FC_IMPORT);
                case DUCKDB_SCHEMA -> support.executeSchemaImport(normalized, Ili2DbFlavor.DUCKDB);
                case DUCKDB_IMPORT -> support.executeImport(normalized, Ili2DbFlavor.DUCKDB, Config.FC_IMPORT);
                case DUCKDB_EXPORT -> support.executeExport(normalized, Ili2DbFlavor.DUCKDB);
                default -> { }
            }
            // The Result echoes the configured log path regardless of which branch ran. It is null
            // when logFile was not set.
            return new Result(request.logFile());
        }
    }
}
