/*
 * Defines three file conversion operations (Av2ch, Av2geobau, Gpkg2Dxf) as OperationType
 * descriptors for the runtime. Each descriptor ties together its request and result records, a
 * mutable builder, a handler and input fields whose setters write converted script values into
 * that builder. The builder's build() checks the required values and produces an immutable request
 * record. The handler passes that record's values to the matching engine and reports the output
 * directory as its result. All three handlers wrap other exceptions in InterlisTaskException.
 */
package ch.so.agi.gretl.tasks.interlis.av;

import ch.so.agi.gretl.internal.InterlisTaskException;
import ch.so.agi.gretl.internal.av.Av2chEngine;
import ch.so.agi.gretl.internal.av.Av2geobauEngine;
import ch.so.agi.gretl.internal.formats.FormatTaskSupport;
import ch.so.agi.gretl.internal.ioxwkf.Gpkg2DxfEngine;
import ch.so.agi.gretl.runtime.api.ConfigBuilder;
import ch.so.agi.gretl.runtime.api.Fields;
import ch.so.agi.gretl.runtime.api.InputField;
import ch.so.agi.gretl.runtime.api.OperationContext;
import ch.so.agi.gretl.runtime.api.OperationHandler;
import ch.so.agi.gretl.runtime.api.OperationType;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Function;

/**
 * Only static factories and nested types; the private constructor keeps the class from being
 * instantiated.
 */
public final class AvOperations {
    private AvOperations() {}

    /**
     * The descriptor is built with the id, display name, description, request and result classes,
     * builder and handler constructors, input fields, output fields and an example script, in that
     * order. The language field has the default "de", matching the builder's own initial value,
     * and zip defaults to false.
     */
    public static OperationType<Av2chRequest,DirectoryResult> av2ch(){
        return new OperationType<>("gretl.av2ch","Av2ch","Convert AV ITF files to the federal model",Av2chRequest.class,DirectoryResult.class,Av2chBuilder::new,Av2chHandler::new,List.of(
        field("inputFiles","list","ITF files to convert",true,null,"inputFiles = [file('data.itf')]",FormatTaskSupport::paths,(b,v)->((Av2chBuilder)b).inputFiles=v),
        field("outputDirectory","path","Output directory",true,null,"outputDirectory = parameter('output')",FormatTaskSupport::path,(b,v)->((Av2chBuilder)b).outputDirectory=v),
        field("modeldir","text","Model directory",false,null,"modeldir = file('models')",FormatTaskSupport::modelSearchPath,(b,v)->((Av2chBuilder)b).modeldir=v),
        field("language","text","Language (de or it)",false,"de","language = 'de'",FormatTaskSupport::text,(b,v)->((Av2chBuilder)b).language=v),
        field("zip","boolean","Write ZIP files",false,false,"zip = true",FormatTaskSupport::bool,(b,v)->((Av2chBuilder)b).zip=v)),List.of(
        Fields.output("directory","path","Output directory",false,DirectoryResult::directory)),"""
        parameter('output', type: 'path', required: true, description: 'Ausgabeverzeichnis')
        
        task('convert', Av2ch) {
            inputFiles = [file('data.itf')]
            outputDirectory = parameter('output')
        }
        
        defaults 'convert'
        """);
    }
    /**
     * Besides the required itfFiles and dxfDirectory, logFile, proxy and proxyPort are optional
     * and have no default, so they stay null in the request unless the script sets them. proxyPort
     * is an Integer for that reason.
     */
    public static OperationType<Av2geobauRequest,DirectoryResult> av2geobau(){
        return new OperationType<>("gretl.av2geobau","Av2geobau","Convert AV ITF files to GeoBau DXF",Av2geobauRequest.class,DirectoryResult.class,Av2geobauBuilder::new,Av2geobauHandler::new,List.of(
        field("itfFiles","list","ITF files to convert",true,null,"itfFiles = [file('data.itf')]",FormatTaskSupport::paths,(b,v)->((Av2geobauBuilder)b).itfFiles=v),
        field("dxfDirectory","path","DXF output directory",true,null,"dxfDirectory = parameter('output')",FormatTaskSupport::path,(b,v)->((Av2geobauBuilder)b).dxfDirectory=v),
        field("modeldir","text","Model directory",false,null,"modeldir = file('models')",FormatTaskSupport::modelSearchPath,(b,v)->((Av2geobauBuilder)b).modeldir=v),
        field("logFile","path","Log file",false,null,"logFile = workPath('av2geobau.log')",FormatTaskSupport::path,(b,v)->((Av2geobauBuilder)b).logFile=v),
        field("proxy","text","HTTP proxy",false,null,"proxy = 'proxy.example'",FormatTaskSupport::text,(b,v)->((Av2geobauBuilder)b).proxy=v),
        field("proxyPort","integer","HTTP proxy port",false,null,"proxyPort = 8080",FormatTaskSupport::integer,(b,v)->((Av2geobauBuilder)b).proxyPort=v),
        field("zip","boolean","Write ZIP files",false,false,"zip = true",FormatTaskSupport::bool,(b,v)->((Av2geobauBuilder)b).zip=v)),List.of(
        Fields.output("directory","path","DXF output directory",false,DirectoryResult::directory)),"""
        parameter('output', type: 'path', required: true, description: 'Ausgabeverzeichnis')
        
        task('convert', Av2geobau) {
            itfFiles = [file('data.itf')]
            dxfDirectory = parameter('output')
        }
        
        defaults 'convert'
        """);
    }
    /**
     * Has two required inputs and no optional ones; the single output again reports the directory
     * the DXF files were written to.
     */
    public static OperationType<Gpkg2DxfRequest,DirectoryResult> gpkg2dxf(){
        return new OperationType<>("gretl.gpkg2dxf","Gpkg2Dxf","Convert ili2gpkg GeoPackage tables to DXF",Gpkg2DxfRequest.class,DirectoryResult.class,Gpkg2DxfBuilder::new,Gpkg2DxfHandler::new,List.of(
        field("dataFile","path","GeoPackage file",true,null,"dataFile = file('data.gpkg')",FormatTaskSupport::path,(b,v)->((Gpkg2DxfBuilder)b).dataFile=v),
        field("outputDir","path","DXF output directory",true,null,"outputDir = parameter('output')",FormatTaskSupport::path,(b,v)->((Gpkg2DxfBuilder)b).outputDir=v)),List.of(
        Fields.output("directory","path","DXF output directory",false,DirectoryResult::directory)),"""
        parameter('output', type: 'path', required: true, description: 'Ausgabeverzeichnis')
        
        task('convert', Gpkg2Dxf) {
            dataFile = file('data.gpkg')
            outputDir = parameter('output')
        }
        
        defaults 'convert'
        """);
    }

    /**
     * Wraps a typed setter into an InputField. A null defaultValue becomes Optional.empty(), so a
     * field cannot carry null as its default. The setter receives the builder as Object and casts
     * it to the concrete builder, so a setter used with a different operation's builder would fail
     * with ClassCastException. The converter comes from FormatTaskSupport and turns the raw script
     * value into R before the setter runs.
     */
    private static <T,R> InputField<T,R> field(String name,String type,String desc,boolean required,R defaultValue,String example,Function<Object,R> converter,BiConsumer<Object,R> setter){
        return new InputField<>(name,type,desc,required,defaultValue==null?Optional.empty():Optional.of(defaultValue),List.of(),example,converter,(builder,value)->setter.accept(builder,value));
    }
    /**
     * The compact constructor replaces the list with List.copyOf, which makes an unmodifiable copy
     * and throws NullPointerException for a null list or null elements, so later changes to the
     * builder's list do not reach the request.
     */
    public record Av2chRequest(List<Path> inputFiles, Path outputDirectory, String modeldir, String language, boolean zip){ public Av2chRequest{inputFiles=List.copyOf(inputFiles);} }
    /**
     * Like Av2chRequest, the ITF file list is copied into an unmodifiable list; proxyPort and the
     * other optional values may be null.
     */
    public record Av2geobauRequest(List<Path> itfFiles, Path dxfDirectory, String modeldir, Path logFile, String proxy, Integer proxyPort, boolean zip){ public Av2geobauRequest{itfFiles=List.copyOf(itfFiles);} }
    public record Gpkg2DxfRequest(Path dataFile, Path outputDir){}
    /**
     * The single result type shared by all three operations; its output field reads directory()
     * from it.
     */
    public record DirectoryResult(Path directory){}

    /**
     * Starts with an empty file list, language "de" and zip false. The field setters in av2ch()
     * assign these private fields directly, which Java allows because the builder is nested in
     * this class. setInputFiles maps null to an empty list, and setZip maps null to false. build()
     * rejects an empty file list and a missing output directory with IllegalArgumentException. For
     * example, with only inputFiles and outputDirectory set, it yields a request with modeldir
     * null, language "de" and zip false.
     */
    public static final class Av2chBuilder implements ConfigBuilder<Av2chRequest>{ private List<Path> inputFiles=List.of(); private Path outputDirectory; private String modeldir; private String language="de"; private boolean zip; public void setInputFiles(List<Path> v){inputFiles=v==null?List.of():v;} public void setOutputDirectory(Path v){outputDirectory=v;} public void setModeldir(String v){modeldir=v;} public void setLanguage(String v){language=v;} public void setZip(Boolean v){zip=Boolean.TRUE.equals(v);} public Av2chRequest build(){ if(inputFiles.isEmpty()) throw new IllegalArgumentException("inputFiles is missing"); if(outputDirectory==null) throw new IllegalArgumentException("outputDirectory is missing"); return new Av2chRequest(inputFiles,outputDirectory,modeldir,language,zip);} }
    /**
     * Only itfFiles (non-empty) and dxfDirectory are checked in build(); modeldir, logFile, proxy
     * and proxyPort are passed to the request even when null.
     */
    public static final class Av2geobauBuilder implements ConfigBuilder<Av2geobauRequest>{ private List<Path> itfFiles=List.of(); private Path dxfDirectory; private String modeldir; private Path logFile; private String proxy; private Integer proxyPort; private boolean zip; public void setItfFiles(List<Path> v){itfFiles=v==null?List.of():v;} public void setDxfDirectory(Path v){dxfDirectory=v;} public void setModeldir(String v){modeldir=v;} public void setLogFile(Path v){logFile=v;} public void setProxy(String v){proxy=v;} public void setProxyPort(Integer v){proxyPort=v;} public void setZip(Boolean v){zip=Boolean.TRUE.equals(v);} public Av2geobauRequest build(){ if(itfFiles.isEmpty()) throw new IllegalArgumentException("itfFiles is missing"); if(dxfDirectory==null) throw new IllegalArgumentException("dxfDirectory is missing"); return new Av2geobauRequest(itfFiles,dxfDirectory,modeldir,logFile,proxy,proxyPort,zip);} }
    /**
     * Has no defaults; build() fails with IllegalArgumentException unless both dataFile and
     * outputDir are set.
     */
    public static final class Gpkg2DxfBuilder implements ConfigBuilder<Gpkg2DxfRequest>{ private Path dataFile; private Path outputDir; public void setDataFile(Path v){dataFile=v;} public void setOutputDir(Path v){outputDir=v;} public Gpkg2DxfRequest build(){ if(dataFile==null) throw new IllegalArgumentException("dataFile is missing"); if(outputDir==null) throw new IllegalArgumentException("outputDir is missing"); return new Gpkg2DxfRequest(dataFile,outputDir);} }

    /**
     * Copies the request into the engine's own request type and runs convert synchronously. The
     * result directory is the requested output directory, not a value returned by the engine. An
     * InterlisTaskException is rethrown unchanged so it is not wrapped a second time; any other
     * exception is wrapped with code "AV2CH" and step "convert", keeping the cause.
     */
    static final class Av2chHandler implements OperationHandler<Av2chRequest,DirectoryResult>{ public DirectoryResult execute(Av2chRequest request, OperationContext context){ try{ new Av2chEngine().convert(new Av2chEngine.Av2chRequest(request.inputFiles(),request.outputDirectory(),request.modeldir(),request.language(),request.zip())); return new DirectoryResult(request.outputDirectory()); }catch(InterlisTaskException e){throw e;}catch(Exception e){throw new InterlisTaskException("AV2CH","Av2ch failed","convert",Optional.empty(),e);} } }
    /**
     * Follows the same pattern as Av2chHandler, using the GeoBau engine, returning dxfDirectory
     * and tagging wrapped failures with "AV2GEOBAU".
     */
    static final class Av2geobauHandler implements OperationHandler<Av2geobauRequest,DirectoryResult>{ public DirectoryResult execute(Av2geobauRequest request, OperationContext context){ try{ new Av2geobauEngine().convert(new Av2geobauEngine.Av2geobauRequest(request.itfFiles(),request.dxfDirectory(),request.modeldir(),request.logFile(),request.proxy(),request.proxyPort(),request.zip())); return new DirectoryResult(request.dxfDirectory()); }catch(InterlisTaskException e){throw e;}catch(Exception e){throw new InterlisTaskException("AV2GEOBAU","Av2geobau failed","convert",Optional.empty(),e);} } }
    /**
     * Follows the same pattern with the GeoPackage-to-DXF engine; it returns outputDir and tags
     * wrapped failures with "GPKG2DXF".
     */
    static final class Gpkg2DxfHandler implements OperationHandler<Gpkg2DxfRequest,DirectoryResult>{ public DirectoryResult execute(Gpkg2DxfRequest request, OperationContext context){ try{ new Gpkg2DxfEngine().convert(new Gpkg2DxfEngine.Gpkg2DxfRequest(request.dataFile(),request.outputDir())); return new DirectoryResult(request.outputDir()); }catch(InterlisTaskException e){throw e;}catch(Exception e){throw new InterlisTaskException("GPKG2DXF","Gpkg2Dxf failed","convert",Optional.empty(),e);} } }
}
