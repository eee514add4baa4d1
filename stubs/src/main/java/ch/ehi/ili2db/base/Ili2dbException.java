// Stand-in for ili2db's Ili2dbException (ch.ehi:ili2db), which no registry reachable here serves.
package ch.ehi.ili2db.base;

public class Ili2dbException extends Exception {
    public Ili2dbException(String message) {
        super(message);
    }
}
