// Replacement of iox-ili (ch.interlis:iox-ili), which no registry reachable here serves:
// a transfer event.
package ch.interlis.iox_j;

import ch.interlis.iox.IoxEvent;

public class EndBasketEvent implements IoxEvent {
}
