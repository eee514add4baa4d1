// Replacement of iox-ili's Jts2iox (ch.interlis:iox-ili), which no registry reachable here serves:
// turns JTS geometries into INTERLIS geometry structures with straight segments.
package ch.interlis.iox_j.jts;

import ch.interlis.iom.IomObject;
import ch.interlis.iom_j.Iom_jObject;
import ch.interlis.iox.IoxException;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.MultiLineString;
import org.locationtech.jts.geom.MultiPoint;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.Polygon;

public final class Jts2iox {
    private Jts2iox() {
    }

    /**
     * A JTS geometry to COORD (point), POLYLINE (line), MULTISURFACE (polygon or multipolygon),
     * MULTICOORD (multipoint) or MULTIPOLYLINE (multiline).
     */
    public static IomObject toIox(Geometry geometry) throws IoxException {
        if (geometry instanceof Point point) {
            return coord(point.getCoordinate());
        }
        if (geometry instanceof LineString line) {
            return polyline(line);
        }
        IomObject result;
        if (geometry instanceof Polygon || geometry instanceof MultiPolygon) {
            result = new Iom_jObject("MULTISURFACE", null);
            for (int i = 0; i < geometry.getNumGeometries(); i++) {
                Polygon polygon = (Polygon) geometry.getGeometryN(i);
                IomObject surface = result.addattrobj("surface", "SURFACE");
                surface.addattrobj("boundary", "BOUNDARY").addattrobj("polyline", polyline(polygon.getExteriorRing()));
                for (int h = 0; h < polygon.getNumInteriorRing(); h++) {
                    surface.addattrobj("boundary", "BOUNDARY")
                            .addattrobj("polyline", polyline(polygon.getInteriorRingN(h)));
                }
            }
        } else if (geometry instanceof MultiPoint) {
            result = new Iom_jObject("MULTICOORD", null);
            for (int i = 0; i < geometry.getNumGeometries(); i++) {
                result.addattrobj("coord", coord(geometry.getGeometryN(i).getCoordinate()));
            }
        } else if (geometry instanceof MultiLineString) {
            result = new Iom_jObject("MULTIPOLYLINE", null);
            for (int i = 0; i < geometry.getNumGeometries(); i++) {
                result.addattrobj("polyline", polyline((LineString) geometry.getGeometryN(i)));
            }
        } else {
            throw new IoxException("Unsupported geometry type " + geometry.getGeometryType());
        }
        return result;
    }

    private static IomObject polyline(LineString line) {
        IomObject polyline = new Iom_jObject("POLYLINE", null);
        IomObject sequence = polyline.addattrobj("sequence", "SEGMENTS");
        for (Coordinate c : line.getCoordinates()) {
            sequence.addattrobj("segment", coord(c));
        }
        return polyline;
    }

    private static IomObject coord(Coordinate c) {
        IomObject coord = new Iom_jObject("COORD", null);
        coord.setattrvalue("C1", Double.toString(c.getX()));
        coord.setattrvalue("C2", Double.toString(c.getY()));
        if (!Double.isNaN(c.getZ())) {
            coord.setattrvalue("C3", Double.toString(c.getZ()));
        }
        return coord;
    }
}
