// Replacement of iox-wkf's GeoPackageWriter (ch.interlis:iox-wkf), which no registry reachable
// here serves.
package ch.interlis.ioxwkf.gpkg;

import ch.interlis.iox.IoxEvent;
import ch.interlis.iox.IoxException;
import ch.interlis.iox.IoxWriter;

import java.io.File;

public class GeoPackageWriter implements IoxWriter {
    public GeoPackageWriter(File file, String tableName) throws IoxException {
        throw new UnsupportedOperationException("not yet written");
    }

    /** The SRS of the geometry column. */
    public void setSrsId(int srsId) {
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
