// Replacement of iox-ili's CsvWriter (ch.interlis:iox-ili), which no registry reachable here
// serves.
package ch.interlis.iom_j.csv;

import ch.ehi.basics.settings.Settings;
import ch.interlis.iox.IoxEvent;
import ch.interlis.iox.IoxException;
import ch.interlis.iox.IoxWriter;

import java.io.File;

public class CsvWriter implements IoxWriter {
    public CsvWriter(File file, Settings settings) throws IoxException {
        throw new UnsupportedOperationException("not yet written");
    }

    /** The columns in the order they are written. */
    public void setAttributes(String[] names) {
        throw new UnsupportedOperationException("not yet written");
    }

    @Override
    public void write(IoxEvent event) throws IoxException {
        throw new UnsupportedOperationException("not yet written");
    }

    @Override
    public void flush() throws IoxException {
        throw new UnsupportedOperationException("not yet written");
    }

    @Override
    public void close() throws IoxException {
        throw new UnsupportedOperationException("not yet written");
    }
}
