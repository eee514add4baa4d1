/*
 * Picks the character set for reading a DBF file in three steps. An explicit name is used first.
 * If there is none, the content of a .cpg file is used. Failing both, the language driver byte in
 * the DBF header is looked up in a table, and ISO-8859-1 is used for unknown ids. charset() maps
 * common code page spellings and numbers to Java charset names, and turns unknown names into
 * IOException.
 */
package ch.so.agi.gretl.internal.shapefile;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Locale;
import java.util.Optional;

final class DbfEncoding {

  private DbfEncoding() {
  }

  static Charset resolve(Path dbf, Optional<Path> cpg, String explicit) throws IOException {
    if (explicit != null && !explicit.isBlank()) {
      return charset(explicit);
    }
    if (cpg.isPresent()) {
      // Strips whitespace and removes every byte-order-mark character. A .cpg that is blank after
      // this falls through to the header byte.
      String value = Files.readString(cpg.get()).strip().replace("\ufeff", "");
      if (!value.isBlank()) {
        return charset(value);
      }
    }

    // Language driver id from the DBF header
    int ldid;
    try (FileChannel channel = FileChannel.open(dbf, StandardOpenOption.READ)) {
      ByteBuffer buffer = ByteBuffer.allocate(1);
      // The language driver id is the single byte at offset 29 of the DBF header.
      channel.position(29);
      // If the file ends before offset 29, read returns -1, and the header is reported as
      // truncated.
      if (channel.read(buffer) != 1) {
        throw new IOException("Truncated DBF header: " + dbf);
      }
      // Masking with 0xff reads the byte as unsigned. For example, 0xC8 gives 200, not -56, so the
      // high case values can match.
      ldid = buffer.array()[0] & 0xff;
    }
    String name = switch (ldid) {
      case 1 -> "IBM437";
      case 2 -> "IBM850";
      case 3, 0x57 -> "windows-1252";
      case 100 -> "IBM852";
      case 101 -> "IBM866";
      case 102 -> "IBM865";
      case 103 -> "IBM861";
      case 106 -> "IBM737";
      case 107 -> "IBM857";
      case 122 -> "GBK";
      case 123 -> "windows-31j";
      case 120 -> "Big5";
      case 200 -> "windows-1250";
      case 201 -> "windows-1251";
      case 202 -> "windows-1254";
      case 203 -> "windows-1253";
      default -> null;
    };
    // Ids missing from the table, including 0, fall back to ISO-8859-1.
    return name == null ? StandardCharsets.ISO_8859_1 : Charset.forName(name);
  }

  static Charset charset(String value) throws IOException {
    // Example: " utf8 " strips to "utf8", uppercases to "UTF8" and becomes "UTF-8". "437" becomes
    // "cp437". "12345" has five digits, so it is passed on unchanged.
    String normalized = value.strip();
    // Locale.ROOT keeps the alias match independent of the default locale. The default branch
    // turns any other bare code page number into its cp name and passes other text on unchanged.
    normalized = switch (normalized.toUpperCase(Locale.ROOT)) {
      case "UTF8", "65001" -> "UTF-8";
      case "1252" -> "windows-1252";
      case "28591", "88591" -> "ISO-8859-1";
      case "850" -> "IBM850";
      case "LATIN1" -> "ISO-8859-1";
      case "LATIN-1" -> throw new IOException("Invalid encoding alias: " + value);
      default -> normalized.matches("\\d{3,4}") ? "cp" + normalized : normalized;
    };
    try {
      return Charset.forName(normalized);
    } catch (RuntimeException exception) {
      throw new IOException("Unknown encoding: " + value, exception);
    }
  }
}
