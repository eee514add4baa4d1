// Stand-in for ili2db's Config (ch.ehi:ili2db), which no registry reachable here serves; part
// of a plain stand-in that runs no real model-based work.
package ch.ehi.ili2db.gui;

import ch.ehi.basics.settings.Settings;

public class Config extends Settings {
    public static final int FC_IMPORT = 1;
    public static final int FC_EXPORT = 2;
    public static final int FC_SCHEMAIMPORT = 3;
    public static final int FC_UPDATE = 4;
    public static final int FC_DELETE = 5;
    public static final int FC_REPLACE = 6;
    public static final int FC_VALIDATE = 8;
    private int function;

    public void setFunction(int function) {
        this.function = function;
    }

    public int getFunction() {
        return function;
    }
}
