/*
 * Reads a Shapefile set as a stream of IOX events. The constructor opens the .shp and the .dbf
 * side by side, checks both headers and parses the DBF field descriptors. read() then returns, in
 * order, a start-transfer event, one basket named after the file, one object event per undeleted
 * record, and the end events. next() moves both streams forward together, so DBF record n always
 * pairs with shape n. Each object holds the typed DBF values as text, plus the shape decoded into
 * JTS and converted to IOX. Every I/O failure becomes an IoxException; a failing constructor
 * closes whatever it had opened.
 */
package ch.so.agi.gretl.internal.shapefile;

import ch.interlis.iom.IomObject;
import ch.interlis.iom_j.Iom_jObject;
import ch.interlis.iox.IoxEvent;
import ch.interlis.iox.IoxException;
import ch.interlis.iox.IoxReader;
import ch.interlis.iox_j.EndBasketEvent;
import ch.interlis.iox_j.EndTransferEvent;
import ch.interlis.iox_j.ObjectEvent;
import ch.interlis.iox_j.StartBasketEvent;
import ch.interlis.iox_j.StartTransferEvent;
import ch.interlis.iox_j.jts.Jts2iox;
import org.locationtech.jts.algorithm.Orientation;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.LinearRing;
import org.locationtech.jts.geom.Polygon;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

/** Reads a Shapefile (.shp, .shx, .dbf, .cpg) as IOX objects. */
public final class ShapeReader implements IoxReader {
    /**
     * One shared factory builds every JTS geometry, with the default precision model and no SRID.
     */
    private static final GeometryFactory FACTORY = new GeometryFactory();

    /**
     * One DBF column. offset is its start within a record and is counted from 1, because byte 0 of
     * every record is the deletion flag.
     */
    private record Field(String name, char type, int offset, int length) {
    }

    private final File shpFile;
    private final String tag;
    private final List<Field> fields = new ArrayList<>();
    private DataInputStream shp;
    private DataInputStream dbf;
    private Charset charset;
    private long shpLength;
    /**
     * Starts past the 100-byte file header; next() compares it with shpLength, both in bytes, to
     * find the end of the records.
     */
    private long shpPosition = 100;
    private int dbfCount;
    private int recordLength;
    private int recordNo;
    /**
     * Drives read(): 0 start transfer, 1 start basket, 2 objects, and 3 or more end transfer.
     */
    private int state;

    /** encoding may be null: the .cpg or the DBF header decides then. */
    public ShapeReader(File shpFile, String encoding) throws IoxException {
        this.shpFile = shpFile;
        String name = shpFile.getName();
        // Base name without a ".shp" extension in any case, for example "Roads.SHP" gives "Roads";
        // it serves as basket id, topic and object tag.
        tag = name.toLowerCase(Locale.ROOT).endsWith(".shp") ? name.substring(0, name.length() - 4) : name;
        // The other files of the set follow the case of the .shp extension.
        boolean upper = name.endsWith(".SHP");
        // For example "a.SHP" leads to "a.DBF", while "a.Shp" or "a.shp" leads to "a.dbf".
        Path dbfPath = shpFile.toPath().resolveSibling(tag + (upper ? ".DBF" : ".dbf"));
        Path cpgPath = shpFile.toPath().resolveSibling(tag + (upper ? ".CPG" : ".cpg"));
        try {
            // The .cpg is passed only when it exists; the resulting charset decodes both field
            // names and values.
            charset = DbfEncoding.resolve(dbfPath, Files.exists(cpgPath) ? Optional.of(cpgPath) : Optional.empty(),
                    encoding);
            shp = new DataInputStream(new BufferedInputStream(Files.newInputStream(shpFile.toPath())));
            dbf = new DataInputStream(new BufferedInputStream(Files.newInputStream(dbfPath)));
            ByteBuffer header = read(shp, 100, ByteOrder.BIG_ENDIAN);
            // The file code is a big-endian int at byte 0.
            if (header.getInt(0) != 9994) {
                throw new IOException("not a Shapefile (file code " + header.getInt(0) + ")");
            }
            // The header gives the file length in 16-bit words, read as unsigned and doubled into
            // bytes, so 500 words become 1000 bytes.
            shpLength = 2L * Integer.toUnsignedLong(header.getInt(24));
            // The fixed DBF header is little-endian: record count at byte 4, header length at 8,
            // record length at 10.
            header = read(dbf, 32, ByteOrder.LITTLE_ENDIAN);
            dbfCount = header.getInt(4);
            int headerLength = Short.toUnsignedInt(header.getShort(8));
            recordLength = Short.toUnsignedInt(header.getShort(10));
            // The header needs 32 fixed bytes plus the 0x0D terminator; a shorter length would
            // make the descriptor read empty or negative.
            if (headerLength < 33) {
                throw new IOException("malformed DBF header");
            }
            byte[] descriptors = read(dbf, headerLength - 32, ByteOrder.LITTLE_ENDIAN).array();
            int offset = 1;
            // Each descriptor takes 32 bytes. The loop stops at the terminator or when fewer than
            // 32 bytes remain, so a trailing partial descriptor is ignored.
            for (int i = 0; i + 32 <= descriptors.length && descriptors[i] != 0x0D; i += 32) {
                int end = i;
                // The name fills at most the first 11 bytes, NUL-padded; end stops at the first
                // NUL.
                while (end < i + 11 && descriptors[end] != 0) {
                    end++;
                }
                // Byte 16 holds the field length, byte 11 the type letter.
                int length = Byte.toUnsignedInt(descriptors[i + 16]);
                fields.add(new Field(new String(descriptors, i, end - i, charset).strip(), (char) descriptors[i + 11],
                        offset, length));
                offset += length;
            }
            // offset includes the flag byte, so fields of 10 and 5 bytes give 16 and need a record
            // length of at least 16; this keeps the per-field String reads inside the record.
            if (offset > recordLength) {
                throw new IOException("DBF fields longer than the record");
            }
        } catch (IOException exception) {
            // close() checks each stream for null, so it copes with a failure before either stream
            // was opened.
            close();
            throw failure(exception);
        }
    }

    @Override
    public IoxEvent read() throws IoxException {
        // state++ moves on before the switch. Case 2 resets state to 2 while objects remain, so
        // the basket ends only after next() returns null; from then on every call returns
        // EndTransferEvent.
        switch (state++) {
            case 0:
                return new StartTransferEvent();
            case 1:
                return new StartBasketEvent(tag, tag);
            case 2:
                IomObject object = next();
                if (object != null) {
                    state = 2;
                    return new ObjectEvent(object);
                }
                return new EndBasketEvent();
            default:
                return new EndTransferEvent();
        }
    }

    /**
     * Returns the next undeleted record as an object, or null once the .shp is used up. Each pass
     * of the loop consumes one 8-byte record header, its content and one DBF record.
     */
    private IomObject next() throws IoxException {
        try {
            while (shpPosition < shpLength) {
                ByteBuffer recordHeader = read(shp, 8, ByteOrder.BIG_ENDIAN);
                // The big-endian content length at byte 4 counts 16-bit words, so it is doubled
                // into bytes.
                long contentLength = 2L * recordHeader.getInt(4);
                shpPosition += 8;
                // The content must hold at least the 4-byte shape type and fit in the bytes still
                // declared, and the DBF must still have a record; a negative length also fails the
                // first test.
                if (contentLength < 4 || contentLength > shpLength - shpPosition || recordNo >= dbfCount) {
                    throw new IOException("malformed record " + (recordNo + 1));
                }
                ByteBuffer content = read(shp, (int) contentLength, ByteOrder.LITTLE_ENDIAN);
                shpPosition += contentLength;
                // recordNo counts before the deletion check, so ids keep the DBF position: if
                // record 3 is deleted, the next object gets id "4".
                byte[] record = read(dbf, recordLength, ByteOrder.LITTLE_ENDIAN).array();
                recordNo++;
                // '*' marks a deleted record; both streams have already advanced past it, so they
                // stay aligned.
                if (record[0] == '*') {
                    continue;
                }
                IomObject object = new Iom_jObject(tag, Integer.toString(recordNo));
                for (Field field : fields) {
                    String value = value(field, new String(record, field.offset, field.length, charset));
                    // Null or blank values leave the attribute unset rather than empty.
                    if (value != null && !value.isBlank()) {
                        object.setattrvalue(field.name, value);
                    }
                }
                Geometry geometry = shape(content);
                if (geometry != null) {
                    object.addattrobj("geometry", Jts2iox.toIox(geometry));
                }
                return object;
            }
            // Once the .shp ends, every DBF record must have been consumed.
            if (recordNo != dbfCount) {
                throw new IOException("the .shp has " + recordNo + " records, the .dbf " + dbfCount);
            }
            return null;
        } catch (IOException exception) {
            throw failure(exception);
        } catch (BufferUnderflowException | IllegalArgumentException | IndexOutOfBoundsException exception) {
            throw new IoxException("Malformed shape in record " + recordNo + " of " + shpFile, exception);
        }
    }

    /**
     * Turns raw field text into its IOX text form by DBF type; null means leave the attribute
     * unset.
     */
    private static String value(Field field, String raw) {
        switch (field.type) {
            case 'C':
                // Character fields lose trailing spaces and NUL padding and keep their leading
                // spaces.
                return raw.replaceFirst("[\\s\\x00]+$", "");
            case 'L':
                // Any other letter, or a blank, gives null.
                return switch (raw.strip()) {
                    case "T", "t", "Y", "y" -> "true";
                    case "F", "f", "N", "n" -> "false";
                    default -> null;
                };
            case 'N', 'F':
                // Other tools write an empty number as asterisks.
                String number = raw.strip();
                return number.startsWith("*") ? null : number;
            case 'D':
                // Other tools write an empty date as zeros.
                String date = raw.strip();
                // "YYYYMMDD" becomes "YYYY-MM-DD"; dates of any other length pass through
                // stripped.
                return date.equals("00000000") ? null : date.length() == 8
                        ? date.substring(0, 4) + "-" + date.substring(4, 6) + "-" + date.substring(6) : date;
            default:
                return raw.strip();
        }
    }

    /** The 2D part of a shape; null for a null shape or one without parts. */
    private static Geometry shape(ByteBuffer content) throws IoxException {
        // getInt reads the shape type at content position 0.
        int type = content.getInt();
        // Z types (11, 13, 15, 18) and M types (21, 23, 25, 28) share the base of their 2D type,
        // so 15 is read as a polygon and only X and Y are taken.
        int base = type % 10;
        if (type == 0) {
            return null;
        }
        // For example 31 is rejected, since its base 1 lies above the 28 limit.
        if (type > 28 || base != 1 && base != 3 && base != 5 && base != 8) {
            throw new IoxException("Unsupported shape type " + type);
        }
        if (base == 1) {
            return FACTORY.createPoint(new Coordinate(content.getDouble(), content.getDouble()));
        }
        // Skips the bounding box of four doubles.
        content.position(content.position() + 32);
        if (base == 8) {
            return FACTORY.createMultiPointFromCoords(points(content, count(content, 16)));
        }
        // starts has one slot more than there are parts; the last slot holds numPoints, so part i
        // spans starts[i] up to starts[i + 1]. count() checks each count against the bytes left.
        int[] starts = new int[count(content, 4) + 1];
        int numPoints = count(content, 16);
        for (int i = 0; i < starts.length - 1; i++) {
            starts[i] = content.getInt();
        }
        starts[starts.length - 1] = numPoints;
        Coordinate[] points = points(content, numPoints);
        List<Coordinate[]> parts = new ArrayList<>();
        for (int i = 0; i < starts.length - 1; i++) {
            // With starts {0, 3} and 5 points, the parts are [0, 3) and [3, 5). Indexes out of
            // order or out of range make copyOfRange throw, and next() catches that.
            parts.add(Arrays.copyOfRange(points, starts[i], starts[i + 1]));
        }
        if (parts.isEmpty()) {
            return null;
        }
        if (base == 3) {
            LineString[] lines = parts.stream().map(FACTORY::createLineString).toArray(LineString[]::new);
            // A single part is returned as a plain LineString.
            return lines.length == 1 ? lines[0] : FACTORY.createMultiLineString(lines);
        }
        return polygons(parts);
    }

    /** Clockwise rings are shells; each counter-clockwise ring goes to the smallest shell covering it. */
    private static Geometry polygons(List<Coordinate[]> rings) {
        // createLinearRing throws IllegalArgumentException for a ring that is not closed, and
        // next() reports that as a malformed shape.
        List<LinearRing> shells = new ArrayList<>();
        List<LinearRing> holes = new ArrayList<>();
        for (Coordinate[] ring : rings) {
            (Orientation.isCCW(ring) ? holes : shells).add(FACTORY.createLinearRing(ring));
        }
        List<Polygon> outlines = new ArrayList<>();
        List<List<LinearRing>> holesOf = new ArrayList<>();
        for (LinearRing shell : shells) {
            outlines.add(FACTORY.createPolygon(shell));
            holesOf.add(new ArrayList<>());
        }
        for (LinearRing hole : holes) {
            int best = -1;
            for (int i = 0; i < outlines.size(); i++) {
                // Among the shells covering the hole, the smallest by area wins: a hole inside
                // shells of area 100 and 10 goes to the one of area 10.
                if (outlines.get(i).covers(hole)
                        && (best < 0 || outlines.get(i).getArea() < outlines.get(best).getArea())) {
                    best = i;
                }
            }
            if (best >= 0) {
                holesOf.get(best).add(hole);
            } else {
                // A hole that no shell covers is taken as a shell of its own.
                shells.add(hole);
                holesOf.add(new ArrayList<>());
            }
        }
        Polygon[] polygons = new Polygon[shells.size()];
        for (int i = 0; i < polygons.length; i++) {
            polygons[i] = FACTORY.createPolygon(shells.get(i), holesOf.get(i).toArray(LinearRing[]::new));
        }
        // A single polygon is returned unwrapped.
        return polygons.length == 1 ? polygons[0] : FACTORY.createMultiPolygon(polygons);
    }

    /** A count that the remaining content can hold with the given bytes per item. */
    private static int count(ByteBuffer content, int itemSize) {
        // Rejects a negative or oversized count before any allocation: with 40 bytes left and 16
        // bytes per item, at most 2 are allowed.
        int count = content.getInt();
        if (count < 0 || count > content.remaining() / itemSize) {
            throw new BufferUnderflowException();
        }
        return count;
    }

    private static Coordinate[] points(ByteBuffer content, int count) {
        Coordinate[] points = new Coordinate[count];
        for (int i = 0; i < count; i++) {
            points[i] = new Coordinate(content.getDouble(), content.getDouble());
        }
        return points;
    }

    /**
     * readFully waits for all length bytes; a short file raises an EOFException with a readable
     * message.
     */
    private static ByteBuffer read(DataInputStream in, int length, ByteOrder order) throws IOException {
        byte[] bytes = new byte[length];
        try {
            in.readFully(bytes);
        } catch (EOFException exception) {
            throw new EOFException("file ends early");
        }
        return ByteBuffer.wrap(bytes).order(order);
    }

    private IoxException failure(IOException exception) {
        return new IoxException("Cannot read Shapefile " + shpFile + ": " + exception.getMessage(), exception);
    }

    @Override
    public void close() throws IoxException {
        try {
            if (shp != null) {
                shp.close();
            }
            if (dbf != null) {
                dbf.close();
            }
        } catch (IOException exception) {
            throw failure(exception);
        }
    }
}
