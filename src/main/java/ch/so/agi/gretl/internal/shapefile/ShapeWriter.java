/*
 * Collects every object event in memory and writes the Shapefile set only in close(). write()
 * splits each object into a row of text attributes and at most one JTS geometry. The first
 * non-empty geometry fixes the one shape type for the whole file. close() writes .shp and .shx
 * together, then the .dbf with every field as a character field as wide as its longest value, and
 * last a .cpg naming the charset. geometries and rows grow in step, so object n becomes record n
 * in every file; events of other kinds are ignored.
 */
package ch.so.agi.gretl.internal.shapefile;

import ch.interlis.iom.IomObject;
import ch.interlis.iox.IoxEvent;
import ch.interlis.iox.IoxException;
import ch.interlis.iox.IoxWriter;
import ch.interlis.iox_j.ObjectEvent;
import ch.interlis.iox_j.jts.Iox2jts;
import org.locationtech.jts.algorithm.Orientation;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.Polygon;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** Writes IOX objects as a Shapefile (.shp, .shx, .dbf, .cpg). */
public final class ShapeWriter implements IoxWriter {
    /**
     * IOX structure tags taken as geometry; only the first matching structure of an object is used
     * and any other structures are dropped.
     */
    private static final Set<String> GEOMETRY_TAGS =
            Set.of("COORD", "POLYLINE", "MULTISURFACE", "MULTICOORD", "MULTIPOLYLINE");

    private final File shpFile;
    private final Charset charset;
    /**
     * Parallel to rows; null stands for an object without a usable geometry.
     */
    private final List<Geometry> geometries = new ArrayList<>();
    private final List<Map<String, String>> rows = new ArrayList<>();
    /**
     * Union of attribute names over all objects in first-seen order, which sets the DBF column
     * order.
     */
    private final Set<String> names = new LinkedHashSet<>();
    /**
     * 0 until a geometry arrives, then 1 point, 3 polyline, 5 polygon or 8 multipoint; with no
     * geometry at all the headers carry type 0.
     */
    private int shapeType;

    /** encoding may be null, which means UTF-8. */
    public ShapeWriter(File shpFile, String encoding) throws IoxException {
        this.shpFile = shpFile;
        try {
            charset = DbfEncoding.charset(encoding == null ? "UTF-8" : encoding);
        } catch (IOException exception) {
            throw new IoxException(exception.getMessage(), exception);
        }
    }

    @Override
    public void write(IoxEvent event) throws IoxException {
        if (!(event instanceof ObjectEvent objectEvent)) {
            return;
        }
        IomObject object = objectEvent.getIomObject();
        Geometry geometry = null;
        Map<String, String> row = new HashMap<>();
        // Attributes without a structure are stored as plain text values.
        for (int i = 0; i < object.getattrcount(); i++) {
            String name = object.getattrname(i);
            IomObject structure = object.getattrobj(name, 0);
            if (structure == null) {
                row.put(name, object.getattrvalue(name));
                names.add(name);
            } else if (geometry == null && GEOMETRY_TAGS.contains(structure.getobjecttag())) {
                geometry = Iox2jts.toJts(structure);
            }
        }
        if (geometry != null && !geometry.isEmpty()) {
            // MultiPoint and any other type, such as a GeometryCollection, fall through to
            // multipoint.
            int type = switch (geometry.getGeometryType()) {
                case Geometry.TYPENAME_POINT -> 1;
                case Geometry.TYPENAME_LINESTRING, Geometry.TYPENAME_MULTILINESTRING -> 3;
                case Geometry.TYPENAME_POLYGON, Geometry.TYPENAME_MULTIPOLYGON -> 5;
                default -> 8;
            };
            // A point followed by a polygon fails here, and the failing object is not stored.
            if (shapeType != 0 && shapeType != type) {
                throw new IoxException("A Shapefile holds one shape type: " + geometry.getGeometryType()
                        + " does not fit shape type " + shapeType);
            }
            shapeType = type;
        } else {
            // An empty geometry is written as a null shape.
            geometry = null;
        }
        geometries.add(geometry);
        rows.add(row);
    }

    @Override
    public void flush() {
        // Everything is written at close.
    }

    @Override
    public void close() throws IoxException {
        String name = shpFile.getName();
        // The sibling files always get lowercase extensions, so "x.SHP" gets "x.shx".
        String base = name.toLowerCase(Locale.ROOT).endsWith(".shp") ? name.substring(0, name.length() - 4) : name;
        Path shp = shpFile.toPath();
        try {
            // The .cpg is written last, so it appears only if the shapes and the DBF were written
            // without error.
            writeShapes(shp, shp.resolveSibling(base + ".shx"));
            writeDbf(shp.resolveSibling(base + ".dbf"));
            Files.writeString(shp.resolveSibling(base + ".cpg"), charset.name());
        } catch (IOException exception) {
            throw new IoxException("Cannot write Shapefile " + shpFile + ": " + exception.getMessage(), exception);
        }
    }

    /**
     * All contents are built first so that the total length for the header is known; the extent
     * covers the envelopes of the non-null geometries.
     */
    private void writeShapes(Path shp, Path shx) throws IOException {
        List<byte[]> contents = new ArrayList<>();
        Envelope extent = new Envelope();
        long shpLength = 100;
        for (Geometry geometry : geometries) {
            byte[] content = content(geometry);
            contents.add(content);
            shpLength += 8 + content.length;
            if (geometry != null) {
                extent.expandToInclude(geometry.getEnvelopeInternal());
            }
        }
        try (OutputStream shpOut = new BufferedOutputStream(Files.newOutputStream(shp));
             OutputStream shxOut = new BufferedOutputStream(Files.newOutputStream(shx))) {
            shpOut.write(fileHeader(shpLength, extent));
            // The index holds the 100-byte header plus 8 bytes per record.
            shxOut.write(fileHeader(100 + 8L * contents.size(), extent));
            long offset = 100;
            for (int i = 0; i < contents.size(); i++) {
                // Lengths and offsets count 16-bit words, and every content size is even. A first
                // record at byte 100 has offset 50; after 20 content bytes the next one sits at
                // byte 128, which is offset 64.
                int words = contents.get(i).length / 2;
                // The 1-based record number and the word length are big-endian, the ByteBuffer
                // default.
                shpOut.write(ByteBuffer.allocate(8).putInt(i + 1).putInt(words).array());
                shpOut.write(contents.get(i));
                shxOut.write(ByteBuffer.allocate(8).putInt((int) (offset / 2)).putInt(words).array());
                offset += 8 + contents.get(i).length;
            }
        }
    }

    private byte[] fileHeader(long length, Envelope extent) {
        ByteBuffer header = ByteBuffer.allocate(100);
        // File code and file length are big-endian; bytes 4 to 23 stay zero.
        header.putInt(9994).putInt(24, (int) (length / 2)).position(28);
        // Version and shape type follow little-endian at bytes 28 and 32, then the box; the Z and
        // M ranges stay zero.
        header.order(ByteOrder.LITTLE_ENDIAN).putInt(1000).putInt(shapeType);
        box(header, extent);
        return header.array();
    }

    private static void box(ByteBuffer buffer, Envelope envelope) {
        // An empty envelope, as when no geometry exists, leaves the box zero.
        if (!envelope.isNull()) {
            buffer.putDouble(envelope.getMinX()).putDouble(envelope.getMinY())
                    .putDouble(envelope.getMaxX()).putDouble(envelope.getMaxY());
        }
    }

    /** Record contents: shells clockwise, holes counter-clockwise. */
    private byte[] content(Geometry geometry) {
        if (geometry == null) {
            // Four zero bytes form shape type 0, the null shape.
            return new byte[4];
        }
        if (shapeType == 1) {
            Coordinate c = geometry.getCoordinate();
            // 20 bytes: the type plus two doubles.
            return littleEndian(20).putInt(1).putDouble(c.x).putDouble(c.y).array();
        }
        // Each polygon adds its shell and then its holes as parts; a line adds one part and each
        // point of a multipoint adds a part of one coordinate.
        List<Coordinate[]> parts = new ArrayList<>();
        for (int i = 0; i < geometry.getNumGeometries(); i++) {
            Geometry part = geometry.getGeometryN(i);
            if (part instanceof Polygon polygon) {
                parts.add(ring(polygon.getExteriorRing(), false));
                for (int h = 0; h < polygon.getNumInteriorRing(); h++) {
                    parts.add(ring(polygon.getInteriorRingN(h), true));
                }
            } else {
                parts.add(part.getCoordinates());
            }
        }
        int numPoints = parts.stream().mapToInt(part -> part.length).sum();
        // Multipoints have no part count or part index array. 40 covers the type, the 32-byte box
        // and numPoints. For a shell of 5 points with one hole of 4 points, this gives 40 + 12 +
        // 144 = 196 bytes.
        int partBytes = shapeType == 8 ? 0 : 4 + 4 * parts.size();
        ByteBuffer content = littleEndian(40 + partBytes + 16 * numPoints).putInt(shapeType);
        box(content, geometry.getEnvelopeInternal());
        if (shapeType != 8) {
            content.putInt(parts.size());
        }
        content.putInt(numPoints);
        int start = 0;
        // Part indexes accumulate, for example 0 and then 5.
        for (int i = 0; shapeType != 8 && i < parts.size(); i++) {
            content.putInt(start);
            start += parts.get(i).length;
        }
        for (Coordinate[] part : parts) {
            for (Coordinate c : part) {
                content.putDouble(c.x).putDouble(c.y);
            }
        }
        return content.array();
    }

    private static Coordinate[] ring(LineString ring, boolean counterClockwise) {
        // Reversal works on a copy of the array; a closed ring keeps equal first and last points
        // after reversing.
        Coordinate[] coordinates = ring.getCoordinates().clone();
        if (Orientation.isCCW(coordinates) != counterClockwise) {
            for (int i = 0; i < coordinates.length / 2; i++) {
                Coordinate swap = coordinates[i];
                coordinates[i] = coordinates[coordinates.length - 1 - i];
                coordinates[coordinates.length - 1 - i] = swap;
            }
        }
        return coordinates;
    }

    private void writeDbf(Path dbf) throws IOException {
        List<String> fieldNames = new ArrayList<>(names);
        int[] widths = new int[fieldNames.size()];
        int recordLength = 1;
        // The header holds 32 bytes, plus 32 per field, plus the terminator byte.
        ByteBuffer header = littleEndian(32 + 32 * fieldNames.size() + 1);
        Set<String> cutNames = new HashSet<>();
        header.position(32);
        for (int i = 0; i < widths.length; i++) {
            // Names are cut to 10 bytes and must stay distinct after the cut: "population_a" and
            // "population_b" would both become "population".
            byte[] name = fit(fieldNames.get(i), 10);
            if (!cutNames.add(new String(name, charset))) {
                throw new IOException("field names clash when cut to 10 characters: " + fieldNames.get(i));
            }
            widths[i] = 1;
            for (Map<String, String> row : rows) {
                String value = row.get(fieldNames.get(i));
                // The width is at least 1 and at most the 254 bytes that fit() allows, so it fits
                // the unsigned byte of the descriptor.
                widths[i] = Math.max(widths[i], value == null ? 0 : fit(value, 254).length);
            }
            int at = header.position();
            // The name lies NUL-padded from byte 0, the type 'C' at byte 11 and the width at byte
            // 16.
            header.put(name).put(at + 11, (byte) 'C').put(at + 16, (byte) widths[i]).position(at + 32);
            recordLength += widths[i];
        }
        header.put((byte) 0x0D);
        LocalDate today = LocalDate.now();
        // Version 3, the update date with the year counted from 1900, the record count, and the
        // header and record lengths; the language byte is set only for windows-1252.
        header.put(0, (byte) 3).put(1, (byte) (today.getYear() - 1900))
                .put(2, (byte) today.getMonthValue()).put(3, (byte) today.getDayOfMonth())
                .putInt(4, rows.size()).putShort(8, (short) header.capacity()).putShort(10, (short) recordLength)
                .put(29, (byte) ("windows-1252".equals(charset.name()) ? 0x57 : 0));
        try (OutputStream out = new BufferedOutputStream(Files.newOutputStream(dbf))) {
            out.write(header.array());
            for (Map<String, String> row : rows) {
                byte[] record = new byte[recordLength];
                // Spaces serve as a blank deletion flag and as padding after each left-aligned
                // value.
                Arrays.fill(record, (byte) ' ');
                int offset = 1;
                for (int i = 0; i < widths.length; i++) {
                    String value = row.get(fieldNames.get(i));
                    if (value != null) {
                        byte[] bytes = fit(value, 254);
                        System.arraycopy(bytes, 0, record, offset, bytes.length);
                    }
                    offset += widths[i];
                }
                out.write(record);
            }
            // The end-of-file marker follows the last record.
            out.write(0x1A);
        }
    }

    /** The bytes of the longest start of the text that fits in max bytes. */
    private byte[] fit(String text, int max) {
        // Text is cut to max chars first, then shortened one char at a time: in UTF-8, "ab€" with
        // max 4 encodes to 5 bytes and ends as "ab".
        String cut = text.length() > max ? text.substring(0, max) : text;
        byte[] bytes = cut.getBytes(charset);
        // A cut between the two halves of a surrogate pair would be written as '?'.
        while (bytes.length > max || !cut.isEmpty() && Character.isHighSurrogate(cut.charAt(cut.length() - 1))) {
            cut = cut.substring(0, cut.length() - 1);
            bytes = cut.getBytes(charset);
        }
        return bytes;
    }

    private static ByteBuffer littleEndian(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }
}
