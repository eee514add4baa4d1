// Replacement of iox-ili (ch.interlis:iox-ili), which no registry reachable here serves:
// writes a transfer given as a sequence of events.
package ch.interlis.iox;

public interface IoxWriter {
    void write(IoxEvent event) throws IoxException;

    void flush() throws IoxException;

    void close() throws IoxException;
}
