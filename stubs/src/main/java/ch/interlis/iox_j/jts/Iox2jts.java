// Replacement of iox-ili's Iox2jts (ch.interlis:iox-ili), which no registry reachable here serves:
// turns INTERLIS geometry structures into JTS geometries.
package ch.interlis.iox_j.jts;

import ch.interlis.iom.IomObject;
import ch.interlis.iox.IoxException;
import org.locationtech.jts.geom.Geometry;

public final class Iox2jts {
    private Iox2jts() {
    }

    /** COORD, POLYLINE, MULTISURFACE, MULTICOORD or MULTIPOLYLINE to a JTS geometry. */
    public static Geometry toJts(IomObject geometry) throws IoxException {
        throw new UnsupportedOperationException("not yet written");
    }
}
