// Replacement of ehibasics' Settings (ch.ehi:ehibasics), which no registry reachable here serves:
// string values and transient objects, each by key.
package ch.ehi.basics.settings;

import java.util.LinkedHashMap;
import java.util.Map;

public class Settings {
    private final Map<String, String> values = new LinkedHashMap<>();
    private final Map<String, Object> transientObjects = new LinkedHashMap<>();

    public void setValue(String key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    public String getValue(String key) {
        return values.get(key);
    }

    public void setTransientObject(String key, Object value) {
        transientObjects.put(key, value);
    }

    /** The string values in the order they were first set. */
    public Map<String, String> getValues() {
        return values;
    }
}
