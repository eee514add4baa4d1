// Replacement of iox-ili (ch.interlis:iox-ili), which no registry reachable here serves:
// the start of a basket.
package ch.interlis.iox_j;

import ch.interlis.iox.IoxEvent;

public class StartBasketEvent implements IoxEvent {
    private final String type;
    private final String bid;

    public StartBasketEvent(String type, String bid) {
        this.type = type;
        this.bid = bid;
    }

    public String getType() {
        return type;
    }

    public String getBid() {
        return bid;
    }
}
