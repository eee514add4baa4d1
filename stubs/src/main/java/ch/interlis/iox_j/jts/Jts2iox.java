// Replacement of iox-ili's Jts2iox (ch.interlis:iox-ili), which no registry reachable here serves:
// turns JTS geometries into INTERLIS geometry structures.
package ch.interlis.iox_j.jts;

import ch.interlis.iom.IomObject;
import ch.interlis.iox.IoxException;
import org.locationtech.jts.geom.Geometry;

public final class Jts2iox {
    private Jts2iox() {
    }

    /** A JTS geometry to COORD, POLYLINE, MULTISURFACE, MULTICOORD or MULTIPOLYLINE. */
    public static IomObject toIox(Geometry geometry) throws IoxException {
        throw new UnsupportedOperationException("not yet written");
    }
}
