package ch.so.agi.gretl.runtime.api;

import java.util.Locale;
import java.util.Map;

/** What the runtime offers a running operation: configuration, secrets and the locale. */
public interface OperationContext {
    Map<String, Object> config(String prefix);

    Secret secret(String alias);

    String sensitive(String value);

    Locale locale();
}
