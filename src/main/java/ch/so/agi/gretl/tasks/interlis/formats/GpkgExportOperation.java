/*
 * Exports one or more database tables into a GeoPackage file as a script task. type() registers
 * input fields that each convert a raw script value with a FormatTaskSupport converter and store
 * it in a Builder through a setter. Builder.build checks the collected values and yields an
 * immutable Request. Handler.execute then resolves the database alias from the OperationContext,
 * hands every request value to IoxWkfDatabaseEngine.exportGpkg and reports the output path as the
 * single result field.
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

public final class GpkgExportOperation {
    public static final String ID = "gretl.gpkg-export";
    public static final String SYMBOL = "GpkgExport";
    private GpkgExportOperation() {}
    public static OperationType<Request, Result> type() {
        // Builder.build itself rejects a missing or blank database and a null dataFile, whatever
        // required flag is passed here.
        InputField<Request,String> db=input("database","text","Source database alias",true,null,"database = 'db'",FormatTaskSupport::text,(b,v)->b.database=v);
        InputField<Request,Path> file=input("dataFile","path","GeoPackage output file",true,null,"dataFile = parameter('ziel')",FormatTaskSupport::path,(b,v)->b.dataFile=v);
        // Both table lists are converted by FormatTaskSupport.strings. Builder.build demands that
        // they have the same length, so a srcTableName list must come with a dstTableName list of
        // equal size.
        InputField<Request,List<String>> source=input("srcTableName","list","Source tables",true,null,"srcTableName = ['abbaustelle']",FormatTaskSupport::strings,(b,v)->b.srcTableNames=v);
        InputField<Request,List<String>> target=input("dstTableName","list","Destination tables",true,null,"dstTableName = ['abbaustelle']",FormatTaskSupport::strings,(b,v)->b.dstTableNames=v);
        // The three optional fields have no default, so when a script omits them they stay null in
        // the Builder and reach the engine as null.
        InputField<Request,String> schema=input("schemaName","text","Source schema",false,null,"schemaName = 'public'",FormatTaskSupport::text,(b,v)->b.schemaName=v);
        InputField<Request,Integer> batch=input("batchSize","integer","JDBC batch size",false,null,"batchSize = 1000",FormatTaskSupport::integer,(b,v)->b.batchSize=v);
        InputField<Request,Integer> fetch=input("fetchSize","integer","Fetch size",false,null,"fetchSize = 1000",FormatTaskSupport::integer,(b,v)->b.fetchSize=v);
        OutputField<Result,Path> result=Fields.output("file","path","Written GeoPackage",false,Result::file);
        return new OperationType<>(ID,SYMBOL,"Export GeoPackage through iox-wkf",Request.class,Result.class,Builder::new,Handler::new,List.of(db,file,source,target,schema,batch,fetch),List.of(result),"""
parameter('ziel', type: 'path', required: true, description: 'Ausgabedatei')

task('export', GpkgExport) {
    database = 'db'
    dataFile = parameter('ziel')
    srcTableName = ['abbaustelle']
    dstTableName = ['abbaustelle']
}

defaults 'export'
""");
    }
    /**
     * Adapts a typed setter to the field's untyped builder callback. The cast means the field only
     * works with builders created by Builder::new, and a null default becomes Optional.empty()
     * instead of Optional.of(null), which would throw.
     */
    private static <T> InputField<Request,T> input(String name,String type,String description,boolean required,T defaultValue,String example,Function<Object,T> converter,BiConsumer<Builder,T> setter){return new InputField<>(name,type,description,required,defaultValue==null?Optional.empty():Optional.of(defaultValue),List.of(),example,converter,(b,v)->setter.accept((Builder)b,v));}
    /**
     * List.copyOf freezes both table lists, so later changes to the caller's lists do not reach
     * the Request. A null list or a null table name throws NullPointerException here.
     */
    public record Request(String database,Path dataFile,List<String> srcTableNames,List<String> dstTableNames,String schemaName,Integer batchSize,Integer fetchSize){public Request{srcTableNames=List.copyOf(srcTableNames);dstTableNames=List.copyOf(dstTableNames);}}
    public record Result(Path file) {}
    /**
     * Checks run in a fixed order and the first failure throws. The lists start empty, so an unset
     * srcTableName reports 'srcTableName is missing' rather than failing on null, and an unset
     * dstTableName fails the size check. Example: srcTableName ['a','b'] with dstTableName ['a']
     * gives sizes 2 and 1, so build throws.
     */
    public static final class Builder implements ConfigBuilder<Request>{private String database; private Path dataFile; private List<String> srcTableNames=List.of(); private List<String> dstTableNames=List.of(); private String schemaName; private Integer batchSize; private Integer fetchSize; public Request build(){if(database==null||database.isBlank()) throw new IllegalArgumentException("database is missing"); if(dataFile==null) throw new IllegalArgumentException("dataFile is missing"); if(srcTableNames.isEmpty()) throw new IllegalArgumentException("srcTableName is missing"); if(srcTableNames.size()!=dstTableNames.size()) throw new IllegalArgumentException("srcTableName and dstTableName must have the same size"); return new Request(database,dataFile,srcTableNames,dstTableNames,schemaName,batchSize,fetchSize);}}
    /**
     * A new engine is created for each call. The result path is the requested dataFile, not a
     * value returned by the engine. An InterlisTaskException is rethrown unchanged so its own code
     * survives. Any other exception, including one from the alias lookup, is wrapped with code
     * GPKG_EXPORT and the string 'export'.
     */
    static final class Handler implements OperationHandler<Request,Result>{public Result execute(Request request,OperationContext context){try{new IoxWkfDatabaseEngine().exportGpkg(new IoxWkfDatabaseEngine.GpkgExportRequest(FormatTaskSupport.database(context,request.database()),request.dataFile(),request.srcTableNames(),request.dstTableNames(),request.schemaName(),request.batchSize(),request.fetchSize()));return new Result(request.dataFile());}catch(InterlisTaskException exception){throw exception;}catch(Exception exception){throw new InterlisTaskException("GPKG_EXPORT","GpkgExport failed","export",Optional.empty(),exception);}}}
}
