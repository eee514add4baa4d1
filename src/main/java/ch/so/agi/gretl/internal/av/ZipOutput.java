/*
 * Used by both AV converters to name their outputs and to swap a finished file for a zip with a
 * single entry.
 */
package ch.so.agi.gretl.internal.av;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Puts a converter's output file into {@code <name>.zip} beside it, in its place. */
final class ZipOutput {
    private ZipOutput() {
    }

    static String baseName(Path file) {
        String name = file.getFileName().toString();
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a leading-dot name like ".cfg" whole; "a.tar.gz" gives "a.tar".
        return dot > 0 ? name.substring(0, dot) : name;
    }

    static void replace(Path file) throws IOException {
        Path zip = file.resolveSibling(baseName(file) + ".zip");
        try (OutputStream out = Files.newOutputStream(zip); ZipOutputStream zipOut = new ZipOutputStream(out)) {
            zipOut.putNextEntry(new ZipEntry(file.getFileName().toString()));
            Files.copy(file, zipOut);
            zipOut.closeEntry();
        }
        // The original is deleted only after the zip stream has closed without error.
        Files.delete(file);
    }
}
