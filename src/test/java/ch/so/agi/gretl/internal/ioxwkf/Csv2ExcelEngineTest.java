/*
 * Runs the Csv2Excel operation on CSV text written to a temp file. It reads the first sheet of the
 * resulting workbook back with Apache POI and renders each row as its cell texts joined by '|'.
 * The cases cover quoting with doubled quotes, a missing header with generated column names, and a
 * custom separator, delimiter and encoding. They also cover a quote inside an unquoted value and a
 * missing input file failing with the CSV2EXCEL code.
 */
package ch.so.agi.gretl.internal.ioxwkf;

import ch.so.agi.gretl.TestRuntime;
import ch.so.agi.gretl.internal.InterlisTaskException;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class Csv2ExcelEngineTest {
    @TempDir
    Path dir;

    /** The sheet's rows, cells joined with '|'. */
    private List<String> convert(String csv, Map<String, Object> options) throws Exception {
        Path in = dir.resolve("in.csv");
        // The encoding option, UTF-8 by default, is also used to write the input, so the bytes on
        // disk match what the operation is told to read.
        Files.write(in, csv.getBytes(Charset.forName((String) options.getOrDefault("encoding", "UTF-8"))));
        Map<String, Object> values = new HashMap<>(options);
        values.put("csvFile", in);
        values.put("outputFile", dir.resolve("out.xlsx"));
        new TestRuntime().run("Csv2Excel", values);
        List<String> rows = new ArrayList<>();
        try (InputStream stream = Files.newInputStream(dir.resolve("out.xlsx"));
                XSSFWorkbook book = new XSSFWorkbook(stream)) {
            for (Row row : book.getSheetAt(0)) {
                List<String> cells = new ArrayList<>();
                // getLastCellNum is one past the last cell index, so i covers every column;
                // DataFormatter renders a null cell from getCell as empty text.
                for (int i = 0; i < row.getLastCellNum(); i++) {
                    cells.add(new DataFormatter().formatCellValue(row.getCell(i)));
                }
                rows.add(String.join("|", cells));
            }
        }
        return rows;
    }

    @Test
    void writesHeaderRowThenRecordsAsText() throws Exception {
        // The empty name of the first record must not move the columns of the header.
        assertEquals(List.of("id|name|note", "1||x,y", "007|\"B\"|z"),
                convert("id,name,note\n1,,\"x,y\"\n007,\"\"\"B\"\"\",z\n", Map.of()));
    }

    @Test
    void withoutHeaderNamesColumnsByPosition() throws Exception {
        // The single quote delimits 'b;ö', so its semicolon stays inside the value. The second
        // line's empty first value gives an empty cell, and the columns are named attr0 and attr1.
        assertEquals(List.of("attr0|attr1", "a|b;ö", "|d"), convert("a;'b;ö'\n;d\n", Map.of(
                "firstLineIsHeader", false, "valueSeparator", ";", "valueDelimiter", "'", "encoding", "ISO-8859-1")));
    }

    @Test
    void tabSeparatorAndQuoteInsideAValue() throws Exception {
        // The quote in 5" x stands inside an unquoted value and is kept as a literal character.
        assertEquals(List.of("a|b", "5\" x|1", "2|3"), convert("a\tb\n5\" x\t1\n2\t3\n", Map.of("valueSeparator", "\t")));
    }

    @Test
    void missingCsvFailsWithCode() {
        InterlisTaskException e = assertThrows(InterlisTaskException.class, () -> new TestRuntime().run("Csv2Excel",
                Map.of("csvFile", dir.resolve("no.csv"), "outputFile", dir.resolve("out.xlsx"))));
        assertEquals("CSV2EXCEL", e.code());
    }
}
