/*
 * Tests the Av2ch and Av2geobau operations through TestRuntime. Each successful run gets the two
 * ITF files from itfs() and checks what was written per input. The code helper runs an operation
 * that must fail and returns the code of its InterlisTaskException.
 */
package ch.so.agi.gretl.tasks.interlis.av;

import ch.so.agi.gretl.TestRuntime;
import ch.so.agi.gretl.internal.InterlisTaskException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipFile;

import static org.junit.jupiter.api.Assertions.*;

class AvOperationsTest {
    @TempDir
    Path dir;

    private List<Path> itfs() throws Exception {
        return List.of(Files.writeString(dir.resolve("a.itf"), "A"), Files.writeString(dir.resolve("b.itf"), "B"));
    }

    private String code(String symbol, Map<String, ?> values) {
        return assertThrows(InterlisTaskException.class, () -> new TestRuntime().run(symbol, values)).code();
    }

    @Test
    void av2chWritesOneItfPerInput() throws Exception {
        Path out = dir.resolve("out/ch");
        // out/ch and its parent do not exist yet, so the run has to create them before writing.
        Map<String, Object> result = new TestRuntime().run("Av2ch",
                Map.of("inputFiles", itfs(), "outputDirectory", out, "modeldir", "m", "language", "it"));
        assertEquals(out, result.get("directory"));
        // Each input comes out under its own file name with its content unchanged.
        assertEquals("A", Files.readString(out.resolve("a.itf")));
        assertEquals("B", Files.readString(out.resolve("b.itf")));
        // A missing input file makes the run fail with code AV2CH.
        assertEquals("AV2CH", code("Av2ch", Map.of("inputFiles", List.of(dir.resolve("x.itf")), "outputDirectory", out)));
    }

    @Test
    void av2geobauZipsOneDxfPerInput() throws Exception {
        Path out = dir.resolve("dxf");
        Path log = dir.resolve("av.log");
        new TestRuntime().run("Av2geobau", Map.of("itfFiles", itfs(), "dxfDirectory", out, "logFile", log,
                "proxy", "p", "proxyPort", 8080, "zip", true));
        for (String name : List.of("a", "b")) {
            // With zip set, no loose .dxf remains; the .zip holds the DXF under the input's base
            // name.
            assertFalse(Files.exists(out.resolve(name + ".dxf")));
            try (ZipFile zip = new ZipFile(out.resolve(name + ".zip").toFile())) {
                String dxf = new String(zip.getInputStream(zip.getEntry(name + ".dxf")).readAllBytes());
                assertTrue(dxf.contains("ENTITIES") && dxf.endsWith("EOF\n"), dxf);
            }
        }
        // The log file gets one line per converted input.
        assertEquals(2, Files.readAllLines(log).size());
        // A missing ITF fails with code AV2GEOBAU.
        assertEquals("AV2GEOBAU", code("Av2geobau", Map.of("itfFiles", List.of(dir.resolve("x.itf")), "dxfDirectory", out)));
    }
}
