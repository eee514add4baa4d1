// Replacement of ehibasics' EhiLogger (ch.ehi:ehibasics), which no registry reachable here serves:
// a singleton that hands every message to each registered listener.
package ch.ehi.basics.logging;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class EhiLogger {
    private static final EhiLogger INSTANCE = new EhiLogger();
    private final List<LogListener> listeners = new CopyOnWriteArrayList<>();

    private EhiLogger() {
    }

    public static EhiLogger getInstance() {
        return INSTANCE;
    }

    public void addListener(LogListener listener) {
        listeners.add(listener);
    }

    public void removeListener(LogListener listener) {
        listeners.remove(listener);
    }

    public static void logState(String message) {
        INSTANCE.log(message);
    }

    public static void logError(String message) {
        INSTANCE.log("Error: " + message);
    }

    private void log(String message) {
        LogEvent event = new LogEvent(message);
        for (LogListener listener : listeners) {
            listener.logEvent(event);
        }
    }
}
