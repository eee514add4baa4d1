// Stand-in for the av2ch converter, which no registry reachable here serves.
package av2ch;

import ch.ehi.basics.settings.Settings;

import java.nio.file.Path;

public class Av2ch {
    /** Converts one ITF file into the output directory; false when it failed. */
    public boolean convert(Path itfFile, Path outputDirectory, Settings settings) {
        throw new UnsupportedOperationException("not yet written");
    }
}
