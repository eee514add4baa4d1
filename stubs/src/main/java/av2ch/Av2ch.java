// Stand-in for the av2ch converter, which no registry reachable here serves. It runs no
// model-based conversion: it passes the ITF through unchanged and logs that.
package av2ch;

import ch.ehi.basics.logging.EhiLogger;
import ch.ehi.basics.settings.Settings;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class Av2ch {
    public static final String SETTING_MODELDIR = "modeldir";
    public static final String SETTING_LANGUAGE = "language";

    /** Writes the ITF named after the input into the output directory; false when it failed. */
    public boolean convert(Path itfFile, Path outputDirectory, Settings settings) {
        try {
            Files.write(outputDirectory.resolve(itfFile.getFileName()), Files.readAllBytes(itfFile));
        } catch (IOException e) {
            EhiLogger.logError("av2ch: " + itfFile + ": " + e);
            return false;
        }
        EhiLogger.logState("av2ch stand-in: " + itfFile + " copied unchanged, no model-based conversion"
                + " ran (language " + settings.getValue(SETTING_LANGUAGE) + ")");
        return true;
    }
}
