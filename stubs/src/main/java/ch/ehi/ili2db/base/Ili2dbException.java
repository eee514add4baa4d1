// Stand-in for ili2db's Ili2dbException (ch.ehi:ili2db), which no registry reachable here serves;
// part of a plain stand-in that runs no real model-based work.
package ch.ehi.ili2db.base;

public class Ili2dbException extends Exception {
    public Ili2dbException(String message) {
        super(message);
    }
}
