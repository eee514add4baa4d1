// Stand-in for ili2db (ch.ehi:ili2db), which no registry reachable here serves.
package ch.ehi.ili2db.base;

import ch.ehi.ili2db.gui.Config;

public final class Ili2db {
    private Ili2db() {
    }

    public static void run(Config config, String appHome) throws Ili2dbException {
        throw new UnsupportedOperationException("not yet written");
    }
}
