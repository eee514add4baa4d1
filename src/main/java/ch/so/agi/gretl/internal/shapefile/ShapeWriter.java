package ch.so.agi.gretl.internal.shapefile;

import ch.interlis.iox.IoxEvent;
import ch.interlis.iox.IoxException;
import ch.interlis.iox.IoxWriter;

import java.io.File;

/** Writes IOX objects as a Shapefile (.shp, .shx, .dbf, .cpg). */
public final class ShapeWriter implements IoxWriter {
    /** encoding may be null, which means UTF-8. */
    public ShapeWriter(File shpFile, String encoding) throws IoxException {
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
