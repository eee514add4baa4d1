// Replacement of iox-ili (ch.interlis:iox-ili), which no registry reachable here serves:
// the failure of a reader or writer.
package ch.interlis.iox;

public class IoxException extends Exception {
    public IoxException(String message) {
        super(message);
    }

    public IoxException(String message, Throwable cause) {
        super(message, cause);
    }

    public IoxException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
