// Replacement of iox-ili (ch.interlis:iox-ili), which no registry reachable here serves:
// one step of a transfer: start or end of the transfer or a basket, or one object.
package ch.interlis.iox;

public interface IoxEvent {
}
