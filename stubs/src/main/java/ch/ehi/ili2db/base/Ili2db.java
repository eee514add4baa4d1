// Plain stand-in for ili2db (ch.ehi:ili2db), which no registry reachable here serves. Because
// ili2db is not available here, it creates no schema and moves no data: it checks the database
// target and, for an import, the transfer file, and appends one line per run to the log file.
package ch.ehi.ili2db.base;

import ch.ehi.basics.logging.EhiLogger;
import ch.ehi.ili2db.gui.Config;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Map;

public final class Ili2db {
    private Ili2db() {
    }

    public static void run(Config config, String appHome) throws Ili2dbException {
        if (config.getValue("dburl") == null && config.getValue("dbfile") == null) {
            throw new Ili2dbException("No database target: set dburl or dbfile");
        }
        int function = config.getFunction();
        String xtffile = config.getValue("xtffile");
        if ((function == Config.FC_IMPORT || function == Config.FC_UPDATE || function == Config.FC_REPLACE)
                && (xtffile == null || !xtffile.startsWith("ilidata:") && !Files.isRegularFile(Path.of(xtffile)))) {
            throw new Ili2dbException("Transfer file not found: " + xtffile);
        }
        StringBuilder line = new StringBuilder("function=").append(function);
        for (Map.Entry<String, String> entry : config.getValues().entrySet()) {
            String value = entry.getKey().equals("dbpwd") ? "***" : entry.getValue();
            line.append(' ').append(entry.getKey()).append('=').append(value);
        }
        String log = config.getValue("log");
        if (log != null) {
            try {
                Files.writeString(Path.of(log), line.append('\n'), StandardOpenOption.CREATE,
                        StandardOpenOption.APPEND);
            } catch (IOException e) {
                throw new Ili2dbException("Cannot write log file " + log + ": " + e.getMessage());
            }
        }
        EhiLogger.logState("ili2db stand-in: no real ili2db ran for function " + function);
    }
}
