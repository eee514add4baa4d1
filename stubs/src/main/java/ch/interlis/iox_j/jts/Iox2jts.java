// Replacement of iox-ili's Iox2jts (ch.interlis:iox-ili), which no registry reachable here serves:
// turns INTERLIS geometry structures (straight segments only) into JTS geometries.
package ch.interlis.iox_j.jts;

import ch.interlis.iom.IomObject;
import ch.interlis.iox.IoxException;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.LinearRing;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.Polygon;

import java.util.ArrayList;
import java.util.List;

public final class Iox2jts {
    private static final GeometryFactory FACTORY = new GeometryFactory();

    private Iox2jts() {
    }

    /** COORD, POLYLINE, MULTISURFACE, MULTICOORD or MULTIPOLYLINE to a JTS geometry. */
    public static Geometry toJts(IomObject geometry) throws IoxException {
        switch (geometry.getobjecttag()) {
            case "COORD":
                return FACTORY.createPoint(coord(geometry));
            case "POLYLINE":
                return line(geometry);
            case "MULTICOORD": {
                List<IomObject> coords = values(geometry, "coord");
                Point[] points = new Point[coords.size()];
                for (int i = 0; i < points.length; i++) {
                    points[i] = FACTORY.createPoint(coord(coords.get(i)));
                }
                return FACTORY.createMultiPoint(points);
            }
            case "MULTIPOLYLINE": {
                List<IomObject> polylines = values(geometry, "polyline");
                LineString[] lines = new LineString[polylines.size()];
                for (int i = 0; i < lines.length; i++) {
                    lines[i] = line(polylines.get(i));
                }
                return FACTORY.createMultiLineString(lines);
            }
            case "MULTISURFACE": {
                List<IomObject> surfaces = values(geometry, "surface");
                Polygon[] polygons = new Polygon[surfaces.size()];
                for (int i = 0; i < polygons.length; i++) {
                    polygons[i] = polygon(surfaces.get(i));
                }
                return polygons.length == 1 ? polygons[0] : FACTORY.createMultiPolygon(polygons);
            }
            default:
                throw new IoxException("Unknown geometry type " + geometry.getobjecttag());
        }
    }

    private static Polygon polygon(IomObject surface) throws IoxException {
        List<IomObject> boundaries = values(surface, "boundary");
        if (boundaries.isEmpty()) {
            throw new IoxException("Surface without boundary");
        }
        LinearRing shell = ring(boundaries.get(0));
        LinearRing[] holes = new LinearRing[boundaries.size() - 1];
        for (int i = 1; i < boundaries.size(); i++) {
            holes[i - 1] = ring(boundaries.get(i));
        }
        return FACTORY.createPolygon(shell, holes);
    }

    private static LinearRing ring(IomObject boundary) throws IoxException {
        List<Coordinate> coords = new ArrayList<>();
        for (IomObject polyline : values(boundary, "polyline")) {
            for (Coordinate c : line(polyline).getCoordinates()) {
                if (coords.isEmpty() || !coords.get(coords.size() - 1).equals2D(c)) {
                    coords.add(c);
                }
            }
        }
        try {
            return FACTORY.createLinearRing(coords.toArray(Coordinate[]::new));
        } catch (IllegalArgumentException exception) {
            throw new IoxException("Invalid boundary: " + exception.getMessage(), exception);
        }
    }

    private static LineString line(IomObject polyline) throws IoxException {
        List<Coordinate> coords = new ArrayList<>();
        for (IomObject sequence : values(polyline, "sequence")) {
            for (IomObject segment : values(sequence, "segment")) {
                // The iox-ili Iox2jts turns ARC segments into straight pieces within a given
                // tolerance, but this stub accepts only COORD segments, so a polyline or boundary
                // that contains an arc fails here with an IoxException.
                if (!"COORD".equals(segment.getobjecttag())) {
                    throw new IoxException("Only straight segments are supported, not " + segment.getobjecttag());
                }
                coords.add(coord(segment));
            }
        }
        try {
            return FACTORY.createLineString(coords.toArray(Coordinate[]::new));
        } catch (IllegalArgumentException exception) {
            throw new IoxException("Invalid polyline: " + exception.getMessage(), exception);
        }
    }

    private static Coordinate coord(IomObject coord) throws IoxException {
        try {
            double x = Double.parseDouble(coord.getattrvalue("C1"));
            double y = Double.parseDouble(coord.getattrvalue("C2"));
            String z = coord.getattrvalue("C3");
            return z == null ? new Coordinate(x, y) : new Coordinate(x, y, Double.parseDouble(z));
        } catch (NullPointerException | NumberFormatException exception) {
            throw new IoxException("Invalid COORD " + coord, exception);
        }
    }

    private static List<IomObject> values(IomObject object, String name) {
        List<IomObject> values = new ArrayList<>();
        for (int i = 0; i < object.getattrvaluecount(name); i++) {
            values.add(object.getattrobj(name, i));
        }
        return values;
    }
}
