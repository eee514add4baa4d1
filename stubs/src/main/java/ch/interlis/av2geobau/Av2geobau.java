// Stand-in for the av2geobau converter, which no registry reachable here serves. It runs no
// model-based conversion: it writes a DXF with empty sections and logs that.
package ch.interlis.av2geobau;

import ch.ehi.basics.logging.EhiLogger;
import ch.ehi.basics.settings.Settings;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

public class Av2geobau {
    public static final String SETTING_MODELDIR = "modeldir";
    public static final String SETTING_LOGFILE = "logFile";
    public static final String SETTING_PROXY = "proxy";
    public static final String SETTING_PROXY_PORT = "proxyPort";

    /** Converts one ITF file into one DXF file; false when it failed. */
    public static boolean convert(Path itfFile, Path dxfFile, Settings settings) {
        boolean ok = Files.isRegularFile(itfFile) && Files.isReadable(itfFile);
        String message = ok
                ? "av2geobau stand-in: " + itfFile + " -> " + dxfFile + ", no model-based conversion ran"
                : "av2geobau: cannot read " + itfFile;
        try {
            if (ok) {
                StringBuilder dxf = new StringBuilder();
                for (String section : new String[] {"HEADER", "TABLES", "BLOCKS", "ENTITIES"}) {
                    dxf.append("0\nSECTION\n2\n").append(section).append("\n0\nENDSEC\n");
                }
                Files.writeString(dxfFile, dxf.append("0\nEOF\n"));
            }
            String logFile = settings.getValue(SETTING_LOGFILE);
            if (logFile != null) {
                Files.writeString(Path.of(logFile), message + "\n", StandardOpenOption.CREATE,
                        StandardOpenOption.APPEND);
            }
        } catch (IOException e) {
            EhiLogger.logError("av2geobau: " + e);
            return false;
        }
        if (ok) {
            EhiLogger.logState(message);
        } else {
            EhiLogger.logError(message);
        }
        return ok;
    }
}
