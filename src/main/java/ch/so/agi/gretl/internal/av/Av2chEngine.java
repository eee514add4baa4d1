/*
 * Runs the av2ch converter once per ITF file into a created output directory, sharing one
 * converter but giving each file fresh Settings with model directory and language. A false result
 * stops with an IOException, and the outputs of earlier files stay; with zip, the output named
 * like the input is replaced by a zip.
 */
package ch.so.agi.gretl.internal.av;

import av2ch.Av2ch;
import ch.ehi.basics.settings.Settings;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/** Converts AV ITF files with the av2ch converter. */
public final class Av2chEngine {
    public record Av2chRequest(List<Path> inputFiles, Path outputDirectory, String modeldir,
            String language, boolean zip) {
    }

    public void convert(Av2chRequest request) throws Exception {
        Files.createDirectories(request.outputDirectory());
        Av2ch converter = new Av2ch();
        for (Path itf : request.inputFiles()) {
            Settings settings = new Settings();
            settings.setValue(Av2ch.SETTING_MODELDIR, request.modeldir());
            settings.setValue(Av2ch.SETTING_LANGUAGE, request.language());
            if (!converter.convert(itf, request.outputDirectory(), settings)) {
                throw new IOException("av2ch failed on " + itf);
            }
            if (request.zip()) {
                ZipOutput.replace(request.outputDirectory().resolve(itf.getFileName()));
            }
        }
    }
}
