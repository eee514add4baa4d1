// Replacement of iox-ili (ch.interlis:iox-ili), which no registry reachable here serves:
// reads a transfer as a sequence of events, ending with an EndTransferEvent.
package ch.interlis.iox;

public interface IoxReader {
    IoxEvent read() throws IoxException;

    void close() throws IoxException;
}
