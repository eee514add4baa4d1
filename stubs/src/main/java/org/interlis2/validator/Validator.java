// Plain stand-in for ilivalidator (org.interlis2:ilivalidator), which no registry reachable here
// serves. It reads every object of every data file through createReader and reports a file that
// cannot be read. It does NOT check the data against INTERLIS models: ilivalidator (and the model
// compiler it needs) is not available here, and it says so in the log.
package org.interlis2.validator;

import ch.ehi.basics.logging.EhiLogger;
import ch.ehi.basics.logging.LogListener;
import ch.ehi.basics.settings.Settings;
import ch.interlis.iox.IoxEvent;
import ch.interlis.iox.IoxException;
import ch.interlis.iox.IoxReader;
import ch.interlis.iox_j.EndTransferEvent;
import ch.interlis.iox_j.ObjectEvent;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * validate collects every log message issued during the run and reads each data file through
 * createReader, which throws for any file unless a subclass overrides it. It returns true only if
 * every file was read, still reads later files after one fails, and writes the messages to the
 * file named by the log setting when that is set.
 */
public class Validator {
    public static final String SETTING_MULTIPLICITY_VALIDATION = "org.interlis2.validator.multiplicity";

    public boolean validate(String[] dataFiles, Settings settings) {
        List<String> messages = new ArrayList<>();
        LogListener listener = event -> messages.add(event.getEventMsg());
        EhiLogger.getInstance().addListener(listener);
        boolean valid = true;
        try {
            EhiLogger.logState("ilivalidator is not available here: the data is read, but not checked"
                    + " against INTERLIS models");
            for (String file : dataFiles) {
                valid &= read(file, settings);
            }
            EhiLogger.logState(valid ? "...validation done" : "...validation failed");
        } finally {
            EhiLogger.getInstance().removeListener(listener);
        }
        String log = settings.getValue("org.interlis2.validator.log");
        if (log != null) {
            try {
                Files.write(Path.of(log), messages, StandardCharsets.UTF_8);
            } catch (IOException exception) {
                throw new UncheckedIOException(exception);
            }
        }
        return valid;
    }

    protected IoxReader createReader(String file, Settings settings) throws IoxException {
        throw new IoxException("no reader for " + file);
    }

    private boolean read(String file, Settings settings) {
        EhiLogger.logState("data file <" + file + ">");
        IoxReader reader = null;
        try {
            reader = createReader(file, settings);
            int count = 0;
            for (IoxEvent event = reader.read(); event != null && !(event instanceof EndTransferEvent);
                    event = reader.read()) {
                if (event instanceof ObjectEvent) {
                    count++;
                }
            }
            EhiLogger.logState(count + " objects read from <" + file + ">");
            return true;
        } catch (IoxException | RuntimeException exception) {
            EhiLogger.logError("cannot read <" + file + ">: " + exception.getMessage());
            return false;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IoxException | RuntimeException exception) {
                    EhiLogger.logState("cannot close <" + file + ">: " + exception.getMessage());
                }
            }
        }
    }
}
