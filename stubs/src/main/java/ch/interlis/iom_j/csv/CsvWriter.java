// Replacement of iox-ili's CsvWriter (ch.interlis:iox-ili), which no registry reachable here
// serves: writes objects as CSV records (header line or not, quote character, separator,
// encoding), every value quoted.
package ch.interlis.iom_j.csv;

import ch.ehi.basics.settings.Settings;
import ch.interlis.iom.IomObject;
import ch.interlis.iox.IoxEvent;
import ch.interlis.iox.IoxException;
import ch.interlis.iox.IoxWriter;
import ch.interlis.iox_j.EndTransferEvent;
import ch.interlis.iox_j.ObjectEvent;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;

public class CsvWriter implements IoxWriter {
    private final Writer out;
    private final boolean header;
    private final String quote;
    private final String separator;
    private String[] names;
    private boolean headerWritten;

    public CsvWriter(File file, Settings settings) throws IoxException {
        header = !"data".equals(settings.getValue(CsvReader.FIRST_LINE));
        quote = CsvReader.setting(settings, CsvReader.DELIMITER, "\"");
        separator = CsvReader.setting(settings, CsvReader.SEPARATOR, ",");
        try {
            Charset charset = Charset.forName(CsvReader.setting(settings, CsvReader.ENCODING, "UTF-8"));
            out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), charset));
        } catch (IOException | IllegalArgumentException exception) {
            throw new IoxException("Cannot write CSV file " + file + ": " + exception.getMessage(), exception);
        }
    }

    /** The columns in the order they are written. */
    public void setAttributes(String[] names) {
        this.names = names;
    }

    @Override
    public void write(IoxEvent event) throws IoxException {
        try {
            if (event instanceof ObjectEvent objectEvent) {
                IomObject object = objectEvent.getIomObject();
                if (names == null) {
                    names = new String[object.getattrcount()];
                    for (int i = 0; i < names.length; i++) {
                        names[i] = object.getattrname(i);
                    }
                }
                writeHeader();
                String[] values = new String[names.length];
                for (int i = 0; i < names.length; i++) {
                    values[i] = object.getattrvalue(names[i]);
                }
                writeLine(values);
            } else if (event instanceof EndTransferEvent && names != null) {
                writeHeader();
            }
        } catch (IOException exception) {
            throw new IoxException(exception);
        }
    }

    private void writeHeader() throws IOException {
        if (header && !headerWritten) {
            writeLine(names);
        }
        headerWritten = true;
    }

    private void writeLine(String[] values) throws IOException {
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                out.write(separator);
            }
            if (values[i] != null) {
                // Each non-null value is quoted, with any quote inside it doubled; a null value
                // leaves the field empty.
                out.write(quote + values[i].replace(quote, quote + quote) + quote);
            }
        }
        out.write("\n");
    }

    @Override
    public void flush() throws IoxException {
        try {
            out.flush();
        } catch (IOException exception) {
            throw new IoxException(exception);
        }
    }

    @Override
    public void close() throws IoxException {
        try {
            out.close();
        } catch (IOException exception) {
            throw new IoxException(exception);
        }
    }
}
