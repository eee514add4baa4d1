/*
 * Imports one table of a GeoPackage file into a database table as a script task. type() registers
 * the input fields, and each one converts a raw script value and writes it into a Builder.
 * Builder.build validates the values into a Request. Handler.execute resolves the database alias
 * from the OperationContext and passes every value to IoxWkfDatabaseEngine.importGpkg. Source and
 * destination are single table names, and both are required.
 */
package ch.so.agi.gretl.tasks.interlis.formats;

import ch.so.agi.gretl.internal.InterlisTaskException;
import ch.so.agi.gretl.internal.formats.FormatTaskSupport;
import ch.so.agi.gretl.internal.ioxwkf.IoxWkfDatabaseEngine;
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
import java.util.function.BiConsumer;
import java.util.function.Function;

public final class GpkgImportOperation {
    public static final String ID = "gretl.gpkg-import";
    public static final String SYMBOL = "GpkgImport";
    private GpkgImportOperation() {}
    public static OperationType<Request, Result> type() {
        InputField<Request,String> db=input("database","text","Target database alias",true,null,"database = 'db'",FormatTaskSupport::text,(b,v)->b.database=v);
        InputField<Request,Path> file=input("dataFile","path","GeoPackage file",true,null,"dataFile = file('data/input.gpkg')",FormatTaskSupport::path,(b,v)->b.dataFile=v);
        // Source and target are single names converted by FormatTaskSupport.text. Builder.build
        // rejects either one when it is null or blank.
        InputField<Request,String> source=input("srcTableName","text","GeoPackage table",true,null,"srcTableName = 'abbaustelle'",FormatTaskSupport::text,(b,v)->b.srcTableName=v);
        InputField<Request,String> target=input("dstTableName","text","Target table",true,null,"dstTableName = 'abbaustelle'",FormatTaskSupport::text,(b,v)->b.dstTableName=v);
        // schemaName, batchSize and fetchSize have no default and stay null in the Request when a
        // script leaves them out. Builder.build does not check them.
        InputField<Request,String> schema=input("schemaName","text","Target schema",false,null,"schemaName = 'public'",FormatTaskSupport::text,(b,v)->b.schemaName=v);
        InputField<Request,Integer> batch=input("batchSize","integer","JDBC batch size",false,null,"batchSize = 1000",FormatTaskSupport::integer,(b,v)->b.batchSize=v);
        InputField<Request,Integer> fetch=input("fetchSize","integer","Fetch size",false,null,"fetchSize = 1000",FormatTaskSupport::integer,(b,v)->b.fetchSize=v);
        OutputField<Result,Path> result=Fields.output("file","path","Imported GeoPackage",false,Result::file);
        return new OperationType<>(ID,SYMBOL,"Import GeoPackage through iox-wkf",Request.class,Result.class,Builder::new,Handler::new,List.of(db,file,source,target,schema,batch,fetch),List.of(result),"""
task('import', GpkgImport) {
    database = 'db'
    dataFile = file('data/input.gpkg')
    srcTableName = 'abbaustelle'
    dstTableName = 'abbaustelle'
}
""");
    }
    /**
     * Wraps the typed setter for the field. The cast means values can only be applied to this
     * class's Builder, and a null default maps to Optional.empty().
     */
    private static <T> InputField<Request,T> input(String name,String type,String description,boolean required,T defaultValue,String example,Function<Object,T> converter,BiConsumer<Builder,T> setter){return new InputField<>(name,type,description,required,defaultValue==null?Optional.empty():Optional.of(defaultValue),List.of(),example,converter,(b,v)->setter.accept((Builder)b,v));}
    /**
     * Components are stored as given, so the optional schemaName, batchSize and fetchSize may be
     * null here.
     */
    public record Request(String database,Path dataFile,String srcTableName,String dstTableName,String schemaName,Integer batchSize,Integer fetchSize) {}
    public record Result(Path file) {}
    /**
     * Validation runs in the order database, dataFile, srcTableName, dstTableName, and the first
     * failing check throws IllegalArgumentException. A blank string such as '  ' counts as missing
     * for the text fields, while dataFile is only checked for null.
     */
    public static final class Builder implements ConfigBuilder<Request>{private String database; private Path dataFile; private String srcTableName; private String dstTableName; private String schemaName; private Integer batchSize; private Integer fetchSize; public Request build(){if(database==null||database.isBlank()) throw new IllegalArgumentException("database is missing"); if(dataFile==null) throw new IllegalArgumentException("dataFile is missing"); if(srcTableName==null||srcTableName.isBlank()) throw new IllegalArgumentException("srcTableName is missing"); if(dstTableName==null||dstTableName.isBlank()) throw new IllegalArgumentException("dstTableName is missing"); return new Request(database,dataFile,srcTableName,dstTableName,schemaName,batchSize,fetchSize);}}
    /**
     * The returned path is the input dataFile itself, echoed back after the engine call returns.
     * An InterlisTaskException passes through untouched. Every other exception is wrapped with
     * code GPKG_IMPORT and the string 'import', and the original exception is passed along.
     */
    static final class Handler implements OperationHandler<Request,Result>{public Result execute(Request request,OperationContext context){try{new IoxWkfDatabaseEngine().importGpkg(new IoxWkfDatabaseEngine.GpkgImportRequest(FormatTaskSupport.database(context,request.database()),request.dataFile(),request.srcTableName(),request.dstTableName(),request.schemaName(),request.batchSize(),request.fetchSize()));return new Result(request.dataFile());}catch(InterlisTaskException exception){throw exception;}catch(Exception exception){throw new InterlisTaskException("GPKG_IMPORT","GpkgImport failed","import",Optional.empty(),exception);}}}
}
