// Replacement of ehibasics' LogListener (ch.ehi:ehibasics), which no registry reachable here serves.
package ch.ehi.basics.logging;

public interface LogListener {
    void logEvent(LogEvent event);
}
