// Replacement of ehibasics' LogEvent (ch.ehi:ehibasics), which no registry reachable here serves.
package ch.ehi.basics.logging;

public class LogEvent {
    private final String eventMsg;

    public LogEvent(String eventMsg) {
        this.eventMsg = eventMsg;
    }

    public String getEventMsg() {
        return eventMsg;
    }
}
