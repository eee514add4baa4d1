/*
 * Runs operations in tests the way the runtime would. run looks up an operation by symbol among
 * the operations of all OperationProvider services. It feeds each given value through its input
 * field's converter and setter into a fresh builder, then executes the built request. The result
 * is mapped through every output field. The context it passes reads the public config and secrets
 * maps at call time, filtering config by alias prefix. It also records each alias whose secret is
 * revealed, so tests can check both the data given and the secrets used.
 */
package ch.so.agi.gretl;

import ch.so.agi.gretl.runtime.api.ConfigBuilder;
import ch.so.agi.gretl.runtime.api.InputField;
import ch.so.agi.gretl.runtime.api.OperationContext;
import ch.so.agi.gretl.runtime.api.OperationProvider;
import ch.so.agi.gretl.runtime.api.OperationType;
import ch.so.agi.gretl.runtime.api.OutputField;
import ch.so.agi.gretl.runtime.api.Secret;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ServiceLoader;

/** Does the runtime's part in tests: finds an operation through ServiceLoader and runs it. */
public final class TestRuntime {
    /** Database configuration by key (e.g. "db.jdbcUrl") and secrets by alias. */
    public final Map<String, Object> config = new LinkedHashMap<>();
    /**
     * Secret values keyed by alias; they are looked up only when a Secret is revealed, so a
     * missing alias yields null at that point.
     */
    public final Map<String, String> secrets = new LinkedHashMap<>();
    /** The aliases whose secrets were revealed, in order. */
    public final List<String> revealed = new ArrayList<>();

    /** A runtime whose alias "db" points at the test database (PGURL, PGUSER, PGPASSWORD). */
    public static TestRuntime withDatabase() {
        TestRuntime runtime = new TestRuntime();
        // Keys carry the alias prefix "db.", which config("db") strips off.
        runtime.config.put("db.jdbcUrl", env("PGURL", "jdbc:postgresql://localhost:5432/interlis_test"));
        runtime.config.put("db.user", env("PGUSER", "interlis"));
        // The password is referenced by a secret alias instead of being stored in config, so
        // reading it goes through secret("dbpw") and is recorded in revealed.
        runtime.config.put("db.passwordSecret", "dbpw");
        runtime.secrets.put("dbpw", env("PGPASSWORD", "interlis"));
        return runtime;
    }

    private static String env(String name, String fallback) {
        String value = System.getenv(name);
        // A blank value counts as unset, so a variable holding only spaces still gives the
        // fallback.
        return value == null || value.isBlank() ? fallback : value;
    }

    /** Converts and sets each value, builds, executes and returns the output fields by name. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public Map<String, Object> run(String symbol, Map<String, ?> values) {
        // Every provider and candidate is scanned without stopping, so when several operations
        // share a symbol the last one found is used.
        OperationType<Object, Object> type = null;
        for (OperationProvider provider : ServiceLoader.load(OperationProvider.class)) {
            for (OperationType<?, ?> candidate : provider.operations()) {
                if (candidate.symbol().equals(symbol)) {
                    type = (OperationType<Object, Object>) candidate;
                }
            }
        }
        if (type == null) {
            throw new IllegalArgumentException("Unknown operation " + symbol);
        }
        // A fresh builder on each run. Values are applied in the map's iteration order, which is
        // not fixed for a HashMap.
        ConfigBuilder<Object> builder = type.builder().get();
        for (Map.Entry<String, ?> entry : values.entrySet()) {
            // Only field names are matched; the aliases listed on InputField are not consulted, so
            // a key must equal a name exactly or the run fails with Unknown field.
            InputField field = type.inputs().stream().filter(f -> f.name().equals(entry.getKey()))
                    .findFirst().orElseThrow(() -> new IllegalArgumentException("Unknown field " + entry.getKey()));
            // The raw InputField type lets the converter's wildcard-typed result reach the setter
            // without a cast; an exception from the converter leaves run unchanged.
            field.setter().accept(builder, field.converter().apply(entry.getValue()));
        }
        // A new handler and a new context on each run; exceptions thrown by execute reach the
        // caller as they are.
        Object result = type.handler().get().execute(builder.build(), context());
        Map<String, Object> outputs = new LinkedHashMap<>();
        // Outputs keep the operation's declared order in the LinkedHashMap.
        for (OutputField<Object, ?> output : type.outputs()) {
            outputs.put(output.name(), output.getter().apply(result));
        }
        return outputs;
    }

    private OperationContext context() {
        return new OperationContext() {
            @Override
            public Map<String, Object> config(String prefix) {
                Map<String, Object> values = new LinkedHashMap<>();
                config.forEach((key, value) -> {
                    // Only keys starting with the prefix plus a dot match, and that part is cut
                    // off: for prefix "db", "db.jdbcUrl" becomes "jdbcUrl", while "dbx.user" is
                    // skipped.
                    if (key.startsWith(prefix + ".")) {
                        values.put(key.substring(prefix.length() + 1), value);
                    }
                });
                return values;
            }

            @Override
            public Secret secret(String alias) {
                // The Secret is lazy: the alias is recorded only when reveal is called, and once
                // per call, so repeated reveals add duplicates.
                return () -> {
                    revealed.add(alias);
                    return secrets.get(alias);
                };
            }

            @Override
            public String sensitive(String value) {
                // Values come back unmasked.
                return value;
            }

            @Override
            public Locale locale() {
                // Locale.ROOT keeps locale-dependent output independent of the machine's default
                // locale.
                return Locale.ROOT;
            }
        };
    }
}
