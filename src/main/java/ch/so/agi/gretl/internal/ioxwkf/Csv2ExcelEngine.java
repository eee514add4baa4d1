package ch.so.agi.gretl.internal.ioxwkf;

import java.nio.file.Path;

/** Writes a CSV file as one XLSX sheet. */
public final class Csv2ExcelEngine {
    public record Csv2ExcelRequest(Path csvFile, Path outputFile, boolean firstLineIsHeader,
            String valueDelimiter, String valueSeparator, String encoding, String models, String modeldir) {
    }

    public void convert(Csv2ExcelRequest request) throws Exception {
        throw new UnsupportedOperationException("not yet written");
    }
}
