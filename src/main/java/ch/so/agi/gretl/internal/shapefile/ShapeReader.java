package ch.so.agi.gretl.internal.shapefile;

import ch.interlis.iox.IoxEvent;
import ch.interlis.iox.IoxException;
import ch.interlis.iox.IoxReader;

import java.io.File;

/** Reads a Shapefile (.shp, .shx, .dbf, .cpg) as IOX objects. */
public final class ShapeReader implements IoxReader {
    /** encoding may be null: the .cpg or the DBF header decides then. */
    public ShapeReader(File shpFile, String encoding) throws IoxException {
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
