// Replacement of iox-ili (ch.interlis:iox-ili), which no registry reachable here serves:
// one object of a basket.
package ch.interlis.iox_j;

import ch.interlis.iom.IomObject;
import ch.interlis.iox.IoxEvent;

public class ObjectEvent implements IoxEvent {
    private final IomObject iomObject;

    public ObjectEvent(IomObject iomObject) {
        this.iomObject = iomObject;
    }

    public IomObject getIomObject() {
        return iomObject;
    }
}
