// Replacement of iox-ili's CsvReader (ch.interlis:iox-ili), which no registry reachable here
// serves: reads a CSV file (header line or not, quote character, separator, encoding) as one
// object per record.
package ch.interlis.iom_j.csv;

import ch.ehi.basics.settings.Settings;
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

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public class CsvReader implements IoxReader {
    static final String FIRST_LINE = "ch.interlis.ioxwkf.dbtools.firstLine";
    static final String DELIMITER = "ch.interlis.ioxwkf.dbtools.valueDelimiter";
    static final String SEPARATOR = "ch.interlis.ioxwkf.dbtools.valueSeparator";
    static final String ENCODING = "ch.interlis.iom_j.csv.encoding";

    private final File file;
    private final String tag;
    private final Reader in;
    private final char quote;
    private final char separator;
    private String[] names;
    private int state;
    private int line = 1;
    private int recordLine;
    private int recordCount;
    private int peeked = -2;

    public CsvReader(File file, Settings settings) throws IoxException {
        this.file = file;
        String name = file.getName();
        tag = name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name;
        quote = setting(settings, DELIMITER, "\"").charAt(0);
        separator = setting(settings, SEPARATOR, ",").charAt(0);
        try {
            Charset charset = Charset.forName(setting(settings, ENCODING, "UTF-8"));
            in = new BufferedReader(new InputStreamReader(new FileInputStream(file), charset));
            if (peek() == '\uFEFF') {
                next();
            }
            if (!"data".equals(settings.getValue(FIRST_LINE))) {
                List<String> header = record();
                if (header != null) {
                    names = new String[header.size()];
                    for (int i = 0; i < names.length; i++) {
                        names[i] = header.get(i) == null ? "attr" + i : header.get(i);
                    }
                }
            }
        } catch (IOException | IllegalArgumentException exception) {
            throw new IoxException("Cannot read CSV file " + file + ": " + exception.getMessage(), exception);
        }
    }

    static String setting(Settings settings, String key, String defaultValue) {
        String value = settings.getValue(key);
        return value == null || value.isEmpty() ? defaultValue : value;
    }

    @Override
    public IoxEvent read() throws IoxException {
        switch (state) {
            case 0:
                state = 1;
                return new StartTransferEvent();
            case 1:
                state = 2;
                // Every record goes into one basket with the fixed id b1, tagged with the file
                // name without its extension.
                return new StartBasketEvent(tag, "b1");
            case 2:
                List<String> values;
                try {
                    values = record();
                } catch (IOException exception) {
                    throw new IoxException("Cannot read CSV file " + file + ": " + exception.getMessage(), exception);
                }
                if (values != null) {
                    return new ObjectEvent(object(values));
                }
                state = 3;
                return new EndBasketEvent();
            case 3:
                state = 4;
                return new EndTransferEvent();
            default:
                return null;
        }
    }

    private IomObject object(List<String> values) throws IoxException {
        if (names == null) {
            names = new String[values.size()];
            for (int i = 0; i < names.length; i++) {
                names[i] = "attr" + i;
            }
        }
        if (values.size() != names.length) {
            throw new IoxException(file + ": line " + recordLine + " has " + values.size()
                    + " values, expected " + names.length);
        }
        // Object ids are record numbers counted from 1, not values read from the file.
        IomObject object = new Iom_jObject(tag, Integer.toString(++recordCount));
        for (int i = 0; i < names.length; i++) {
            object.setattrvalue(names[i], values.get(i));
        }
        return object;
    }

    /** The values of the next non-empty record (null for an unquoted empty value), or null at the end. */
    private List<String> record() throws IOException {
        while (peek() == '\r' || peek() == '\n') {
            endOfLine();
        }
        if (peek() < 0) {
            return null;
        }
        recordLine = line;
        List<String> values = new ArrayList<>();
        StringBuilder value = new StringBuilder();
        boolean quoted = false;
        while (true) {
            int c = peek();
            if (c < 0 || c == '\r' || c == '\n' || c == separator) {
                values.add(quoted || value.length() > 0 ? value.toString() : null);
                if (c != separator) {
                    endOfLine();
                    return values;
                }
                next();
                value.setLength(0);
                quoted = false;
            } else if (c == quote && value.length() == 0 && !quoted) {
                next();
                quoted = true;
                while (true) {
                    c = next();
                    if (c < 0) {
                        break;
                    } else if (c == quote) {
                        if (peek() != quote) {
                            break;
                        }
                        next();
                    } else if (c == '\n' || c == '\r' && peek() != '\n') {
                        line++;
                    }
                    value.append((char) c);
                }
            } else {
                value.append((char) next());
            }
        }
    }

    private void endOfLine() throws IOException {
        if (next() == '\r' && peek() == '\n') {
            next();
        }
        line++;
    }

    private int peek() throws IOException {
        if (peeked == -2) {
            peeked = in.read();
        }
        return peeked;
    }

    private int next() throws IOException {
        int c = peek();
        peeked = -2;
        return c;
    }

    @Override
    public void close() throws IoxException {
        try {
            in.close();
        } catch (IOException exception) {
            throw new IoxException(exception);
        }
    }
}
