/*
 * Converts each ITF file to a DXF in the created directory, one file at a time, stopping with an
 * IOException at the first conversion that returns false.
 */
package ch.so.agi.gretl.internal.av;

import ch.ehi.basics.settings.Settings;
import ch.interlis.av2geobau.Av2geobau;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/** Converts AV ITF files to DXF with the av2geobau converter. */
public final class Av2geobauEngine {
    public record Av2geobauRequest(List<Path> itfFiles, Path dxfDirectory, String modeldir,
            Path logFile, String proxy, Integer proxyPort, boolean zip) {
    }

    public void convert(Av2geobauRequest request) throws Exception {
        Files.createDirectories(request.dxfDirectory());
        for (Path itf : request.itfFiles()) {
            // The DXF takes the input's base name, so "plan.itf" gives "plan.dxf", and with zip it
            // becomes "plan.zip" beside it.
            Path dxf = request.dxfDirectory().resolve(ZipOutput.baseName(itf) + ".dxf");
            Settings settings = new Settings();
            settings.setValue(Av2geobau.SETTING_MODELDIR, request.modeldir());
            // An absent log file and an absent proxy port are passed as null settings rather than
            // as text.
            settings.setValue(Av2geobau.SETTING_LOGFILE,
                    request.logFile() == null ? null : request.logFile().toString());
            settings.setValue(Av2geobau.SETTING_PROXY, request.proxy());
            settings.setValue(Av2geobau.SETTING_PROXY_PORT,
                    request.proxyPort() == null ? null : request.proxyPort().toString());
            if (!Av2geobau.convert(itf, dxf, settings)) {
                throw new IOException("av2geobau failed on " + itf);
            }
            if (request.zip()) {
                ZipOutput.replace(dxf);
            }
        }
    }
}
