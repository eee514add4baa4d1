/*
 * Imports a JSON file into one text column of a database table and reports how many records were
 * written. type() registers five input fields that convert raw script values and write them into a
 * Builder. Builder.build validates them into a Request. Handler.execute resolves the database
 * alias from the OperationContext, calls IoxWkfDatabaseEngine.importJson and wraps the returned
 * count in the result.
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

public final class JsonImportOperation {
    public static final String ID = "gretl.json-import";
    public static final String SYMBOL = "JsonImport";
    private JsonImportOperation() {}
    public static OperationType<Request, Result> type() {
        InputField<Request,String> db=input("database","text","Target database alias",true,null,"database = 'db'",FormatTaskSupport::text,(b,v)->b.database=v);
        InputField<Request,Path> file=input("jsonFile","path","JSON file to import",true,null,"jsonFile = file('data/input.json')",FormatTaskSupport::path,(b,v)->b.jsonFile=v);
        // The table is named by one string that may carry a schema prefix, as in
        // 'public.documents', and it is passed to the engine as written.
        InputField<Request,String> table=input("qualifiedTableName","text","Target table",true,null,"qualifiedTableName = 'public.documents'",FormatTaskSupport::text,(b,v)->b.qualifiedTableName=v);
        InputField<Request,String> column=input("columnName","text","Target text column",true,null,"columnName = 'document'",FormatTaskSupport::text,(b,v)->b.columnName=v);
        // deleteAllRows is the only field here with a default: false is passed to input, which
        // wraps it as Optional.of(false).
        InputField<Request,Boolean> delete=input("deleteAllRows","boolean","Delete rows first",false,false,"deleteAllRows = true",FormatTaskSupport::bool,(b,v)->b.deleteAllRows=v);
        OutputField<Result,Long> rows=Fields.output("rows","integer","Imported records",false,Result::rows);
        return new OperationType<>(ID,SYMBOL,"Import JSON records",Request.class,Result.class,Builder::new,Handler::new,List.of(db,file,table,column,delete),List.of(rows),"""
task('import', JsonImport) {
    database = 'db'
    jsonFile = file('data/input.json')
    qualifiedTableName = 'public.documents'
    columnName = 'document'
}
""");
    }
    /**
     * Adapts the typed setter to the untyped builder callback by casting to this class's Builder,
     * and turns a null default into Optional.empty().
     */
    private static <T> InputField<Request,T> input(String name,String type,String description,boolean required,T defaultValue,String example,Function<Object,T> converter,BiConsumer<Builder,T> setter){return new InputField<>(name,type,description,required,defaultValue==null?Optional.empty():Optional.of(defaultValue),List.of(),example,converter,(b,v)->setter.accept((Builder)b,v));}
    /**
     * deleteAllRows is a primitive boolean, so the Request can never hold null for it.
     */
    public record Request(String database,Path jsonFile,String qualifiedTableName,String columnName,boolean deleteAllRows) {}
    public record Result(long rows) {}
    /**
     * The Builder's deleteAllRows field starts at false, so build yields false when the script
     * never sets it. The four checks run in the order database, jsonFile, qualifiedTableName,
     * columnName, and blank text counts as missing.
     */
    public static final class Builder implements ConfigBuilder<Request>{private String database; private Path jsonFile; private String qualifiedTableName; private String columnName; private boolean deleteAllRows; public Request build(){if(database==null||database.isBlank()) throw new IllegalArgumentException("database is missing"); if(jsonFile==null) throw new IllegalArgumentException("jsonFile is missing"); if(qualifiedTableName==null||qualifiedTableName.isBlank()) throw new IllegalArgumentException("qualifiedTableName is missing"); if(columnName==null||columnName.isBlank()) throw new IllegalArgumentException("columnName is missing"); return new Request(database,jsonFile,qualifiedTableName,columnName,deleteAllRows);}}
    /**
     * The engine returns an int, which widens to the long rows component; for example, a return of
     * 250 gives Result(250L). An InterlisTaskException is rethrown as is, and other exceptions are
     * wrapped with code JSON_IMPORT and the string 'import'.
     */
    static final class Handler implements OperationHandler<Request,Result>{public Result execute(Request request,OperationContext context){try{int rows=new IoxWkfDatabaseEngine().importJson(new IoxWkfDatabaseEngine.JsonImportRequest(FormatTaskSupport.database(context,request.database()),request.jsonFile(),request.qualifiedTableName(),request.columnName(),request.deleteAllRows()));return new Result(rows);}catch(InterlisTaskException exception){throw exception;}catch(Exception exception){throw new InterlisTaskException("JSON_IMPORT","JsonImport failed","import",Optional.empty(),exception);}}}
}
