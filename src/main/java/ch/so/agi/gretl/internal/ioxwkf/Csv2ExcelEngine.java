/*
 * Converts a CSV file into an XLSX workbook with one sheet, reading records through the INTERLIS
 * CsvReader and keeping the column layout in a map from name to index. With a header line the file
 * is read twice, first to take the header's names and order and then for the data. Records fill
 * rows from 1 on. Row 0 is written last, so it also names columns first met in the data.
 */
package ch.so.agi.gretl.internal.ioxwkf;

import ch.ehi.basics.settings.Settings;
import ch.interlis.iom.IomObject;
import ch.interlis.iom_j.csv.CsvReader;
import ch.interlis.iox.IoxEvent;
import ch.interlis.iox.IoxException;
import ch.interlis.iox_j.EndTransferEvent;
import ch.interlis.iox_j.ObjectEvent;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

/** Writes a CSV file as one XLSX sheet. */
public final class Csv2ExcelEngine {
    public record Csv2ExcelRequest(Path csvFile, Path outputFile, boolean firstLineIsHeader,
            String valueDelimiter, String valueSeparator, String encoding, String models, String modeldir) {
    }

    /**
     * A header row of the attribute names, then one row per record with the values as text (unset
     * values as empty cells). With a header line the columns follow it; without one attrN is column N.
     */
    public void convert(Csv2ExcelRequest request) throws Exception {
        Map<String, Integer> columns = new LinkedHashMap<>();
        if (request.firstLineIsHeader()) {
            // The header's order: its names are the values of the first line read as data, since
            // a record leaves the attributes of its empty fields unset.
            IomObject header = firstRecord(new CsvReader(request.csvFile().toFile(), settings(request, "data")));
            for (int i = 0; header != null && i < header.getattrcount(); i++) {
                // putIfAbsent keeps the first position of a repeated header name, and
                // columns.size() numbers the names 0, 1, 2 in file order.
                columns.putIfAbsent(header.getattrvalue(header.getattrname(i)), columns.size());
            }
        }
        try (XSSFWorkbook workbook = new XSSFWorkbook()) {
            Sheet sheet = workbook.createSheet();
            int rowNumber = 1;
            // This pass marks the first line as "header", unlike the pass above, which read it as
            // data.
            CsvReader reader = new CsvReader(request.csvFile().toFile(),
                    settings(request, request.firstLineIsHeader() ? "header" : "data"));
            try {
                IoxEvent event;
                while (!((event = reader.read()) instanceof EndTransferEvent)) {
                    if (event instanceof ObjectEvent objectEvent) {
                        IomObject record = objectEvent.getIomObject();
                        Row row = sheet.createRow(rowNumber++);
                        for (int i = 0; i < record.getattrcount(); i++) {
                            String name = record.getattrname(i);
                            // A name missing from the map is appended after the known columns when
                            // there is a header; without one its number is the column, so "attr3"
                            // goes to column 3.
                            int column = columns.computeIfAbsent(name, n -> request.firstLineIsHeader()
                                    ? columns.size() : Integer.parseInt(n.substring("attr".length())));
                            row.createCell(column).setCellValue(record.getattrvalue(name));
                        }
                    }
                }
            } finally {
                reader.close();
            }
            // The header row is built after the data pass so that names added by computeIfAbsent
            // are in it too; without a header line it shows attr0, attr1 and so on.
            Row header = sheet.createRow(0);
            columns.forEach((name, column) -> header.createCell(column).setCellValue(name));
            try (OutputStream out = Files.newOutputStream(request.outputFile())) {
                workbook.write(out);
            }
        }
    }

    private static Settings settings(Csv2ExcelRequest request, String firstLine) {
        Settings settings = new Settings();
        // firstLine is "header" or "data" as chosen by the caller; the remaining values come from
        // the request unchanged, null included.
        settings.setValue("ch.interlis.ioxwkf.dbtools.firstLine", firstLine);
        settings.setValue("ch.interlis.ioxwkf.dbtools.valueDelimiter", request.valueDelimiter());
        settings.setValue("ch.interlis.ioxwkf.dbtools.valueSeparator", request.valueSeparator());
        settings.setValue("ch.interlis.iom_j.csv.encoding", request.encoding());
        settings.setValue("org.interlis2.validator.modelNames", request.models());
        settings.setValue("org.interlis2.validator.ilidirs", request.modeldir());
        return settings;
    }

    /**
     * Returns the first object record, or null when the file has none, and closes the reader on
     * both paths and on errors.
     */
    private static IomObject firstRecord(CsvReader reader) throws IoxException {
        try {
            IoxEvent event;
            while (!((event = reader.read()) instanceof EndTransferEvent)) {
                if (event instanceof ObjectEvent objectEvent) {
                    return objectEvent.getIomObject();
                }
            }
            return null;
        } finally {
            reader.close();
        }
    }
}
