// Replacement of iox-ili's CsvReader (ch.interlis:iox-ili), which no registry reachable here
// serves.
package ch.interlis.iom_j.csv;

import ch.ehi.basics.settings.Settings;
import ch.interlis.iox.IoxEvent;
import ch.interlis.iox.IoxException;
import ch.interlis.iox.IoxReader;

import java.io.File;

public class CsvReader implements IoxReader {
    public CsvReader(File file, Settings settings) throws IoxException {
        throw new UnsupportedOperationException("not yet written");
    }

    @Override
    public IoxEvent read() throws IoxException {
        throw new UnsupportedOperationException("not yet written");
    }

    @Override
    public void close() throws IoxException {
        throw new UnsupportedOperationException("not yet written");
    }
}
