// Stand-in for the av2geobau converter, which no registry reachable here serves.
package ch.interlis.av2geobau;

import ch.ehi.basics.settings.Settings;

import java.nio.file.Path;

public class Av2geobau {
    /** Converts one ITF file into one DXF file; false when it failed. */
    public static boolean convert(Path itfFile, Path dxfFile, Settings settings) {
        throw new UnsupportedOperationException("not yet written");
    }
}
