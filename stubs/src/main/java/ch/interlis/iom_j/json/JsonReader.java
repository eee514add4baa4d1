// Replacement of iox-ili's JSON reader (ch.interlis:iox-ili), which no registry reachable here
// serves.
package ch.interlis.iom_j.json;

import ch.interlis.iox.IoxEvent;
import ch.interlis.iox.IoxException;
import ch.interlis.iox.IoxReader;

import java.io.File;

public class JsonReader implements IoxReader {
    public JsonReader(File file) throws IoxException {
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
