// Replacement of iox-wkf's GeoPackageReader (ch.interlis:iox-wkf), which no registry reachable
// here serves.
package ch.interlis.ioxwkf.gpkg;

import ch.interlis.iox.IoxEvent;
import ch.interlis.iox.IoxException;
import ch.interlis.iox.IoxReader;

import java.io.File;

public class GeoPackageReader implements IoxReader {
    public GeoPackageReader(File file, String tableName) throws IoxException {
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
