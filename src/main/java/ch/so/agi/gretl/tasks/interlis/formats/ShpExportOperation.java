/*
 * Exports a single database table to a Shapefile as a script task. type() registers the input
 * fields, and each one converts its raw script value and writes it into a Builder. Builder.build
 * checks the required values and produces a Request. Handler.execute resolves the database alias
 * from the OperationContext, passes the request to IoxWkfDatabaseEngine.exportShp and reports the
 * output path.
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

public final class ShpExportOperation {
    public static final String ID = "gretl.shp-export";
    public static final String SYMBOL = "ShpExport";
    private ShpExportOperation() {}
    public static OperationType<Request, Result> type() {
        InputField<Request,String> db=input("database","text","Source database alias",true,null,"database = 'db'",FormatTaskSupport::text,(b,v)->b.database=v);
        InputField<Request,Path> file=input("dataFile","path","Shapefile output path",true,null,"dataFile = parameter('ziel')",FormatTaskSupport::path,(b,v)->b.dataFile=v);
        InputField<Request,String> table=input("tableName","text","Source table",true,null,"tableName = 'abbaustelle'",FormatTaskSupport::text,(b,v)->b.tableName=v);
        // schemaName has no default, so a script that omits it leaves it null in the Request.
        InputField<Request,String> schema=input("schemaName","text","Source schema",false,null,"schemaName = 'public'",FormatTaskSupport::text,(b,v)->b.schemaName=v);
        // encoding has no default either. When it is omitted it stays null and the engine receives
        // null.
        InputField<Request,String> encoding=input("encoding","text","Shapefile encoding",false,null,"encoding = 'UTF-8'",FormatTaskSupport::text,(b,v)->b.encoding=v);
        OutputField<Result,Path> result=Fields.output("file","path","Written Shapefile",false,Result::file);
        // The example script declares a required path parameter 'ziel' and feeds it into dataFile.
        return new OperationType<>(ID,SYMBOL,"Export Shapefile through native IOX writer",Request.class,Result.class,Builder::new,Handler::new,List.of(db,file,table,schema,encoding),List.of(result),"""
parameter('ziel', type: 'path', required: true, description: 'Ausgabedatei')

task('export', ShpExport) {
    database = 'db'
    dataFile = parameter('ziel')
    tableName = 'abbaustelle'
}

defaults 'export'
""");
    }
    /**
     * Adapts the typed setter to the untyped builder callback by casting to this class's Builder,
     * and maps a null default to Optional.empty().
     */
    private static <T> InputField<Request,T> input(String name,String type,String description,boolean required,T defaultValue,String example,Function<Object,T> converter,BiConsumer<Builder,T> setter){return new InputField<>(name,type,description,required,defaultValue==null?Optional.empty():Optional.of(defaultValue),List.of(),example,converter,(b,v)->setter.accept((Builder)b,v));}
    public record Request(String database,Path dataFile,String tableName,String schemaName,String encoding) {}
    public record Result(Path file) {}
    /**
     * Only database, dataFile and tableName are checked, in that order. schemaName and encoding
     * may be null or blank and reach the Request unchanged.
     */
    public static final class Builder implements ConfigBuilder<Request>{private String database; private Path dataFile; private String tableName; private String schemaName; private String encoding; public Request build(){if(database==null||database.isBlank()) throw new IllegalArgumentException("database is missing"); if(dataFile==null) throw new IllegalArgumentException("dataFile is missing"); if(tableName==null||tableName.isBlank()) throw new IllegalArgumentException("tableName is missing"); return new Request(database,dataFile,tableName,schemaName,encoding);}}
    /**
     * The result echoes the requested dataFile rather than anything the engine reports. An
     * InterlisTaskException passes through, and other exceptions are wrapped with code SHP_EXPORT
     * and the string 'export'.
     */
    static final class Handler implements OperationHandler<Request,Result>{public Result execute(Request request,OperationContext context){try{new IoxWkfDatabaseEngine().exportShp(new IoxWkfDatabaseEngine.ShpExportRequest(FormatTaskSupport.database(context,request.database()),request.dataFile(),request.tableName(),request.schemaName(),request.encoding()));return new Result(request.dataFile());}catch(InterlisTaskException exception){throw exception;}catch(Exception exception){throw new InterlisTaskException("SHP_EXPORT","ShpExport failed","export",Optional.empty(),exception);}}}
}
