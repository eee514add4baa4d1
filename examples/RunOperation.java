/*
 * Finds the operation whose symbol equals the first argument among the OperationProvider services
 * and fills its request builder from name=value arguments. It then runs the handler with a local
 * OperationContext and prints each output field as "name = value". Each value goes from the
 * argument text through a coarse step chosen by the field's declared type, then the field's
 * converter, then its setter on the builder. build() is called only after every assignment is set.
 * Any failure ends the process with status 1 and a message on standard error.
 */
import ch.so.agi.gretl.runtime.api.ConfigBuilder;
import ch.so.agi.gretl.runtime.api.DiagnosticCarrier;
import ch.so.agi.gretl.runtime.api.InputField;
import ch.so.agi.gretl.runtime.api.OperationContext;
import ch.so.agi.gretl.runtime.api.OperationHandler;
import ch.so.agi.gretl.runtime.api.OperationProvider;
import ch.so.agi.gretl.runtime.api.OperationType;
import ch.so.agi.gretl.runtime.api.OutputField;
import ch.so.agi.gretl.runtime.api.Secret;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ServiceLoader;

/**
 * Does the runtime's part for one operation:
 * java -cp "target/classes:target/lib/*" examples/RunOperation.java SYMBOL name=value ...
 */
public class RunOperation {
    public static void main(String[] args) throws Exception {
        OperationType<?, ?> type = null;
        // Every provider and candidate is scanned without stopping, so when two operations share a
        // symbol the last one found is used.
        for (OperationProvider provider : ServiceLoader.load(OperationProvider.class)) {
            for (OperationType<?, ?> candidate : provider.operations()) {
                if (candidate.symbol().equals(args[0])) {
                    type = candidate;
                }
            }
        }
        if (type == null) {
            System.err.println("Unknown operation " + args[0]);
            System.exit(1);
        }
        try {
            run(type, Arrays.copyOfRange(args, 1, args.length));
        } catch (Exception exception) {
            // A DiagnosticCarrier supplies its diagnostic code as the message prefix; any other
            // exception is labelled ERROR.
            String code = exception instanceof DiagnosticCarrier carrier ? carrier.diagnostic().code() : "ERROR";
            System.err.println(code + ": " + exception.getMessage());
            if (exception.getCause() != null) {
                System.err.println("  caused by: " + exception.getCause().getMessage());
            }
            System.exit(1);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static <Q, R> void run(OperationType<Q, R> type, String[] assignments) throws Exception {
        ConfigBuilder<Q> builder = type.builder().get();
        for (String assignment : assignments) {
            // The text splits at the first '=', so "filter=a=b" gives name "filter" and value
            // "a=b"; with no '=' eq is -1, substring throws, and main reports that.
            int eq = assignment.indexOf('=');
            String name = assignment.substring(0, eq);
            String text = assignment.substring(eq + 1);
            InputField field = type.inputs().stream().filter(f -> f.name().equals(name)).findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("Unknown field " + name));
            // "true" in any case gives Boolean.TRUE and any other text false; "list" splits on
            // commas, so "a,b" becomes [a, b]; other types pass the text on unchanged.
            Object value = switch (field.type()) {
                case "boolean" -> Boolean.valueOf(text);
                case "list" -> Arrays.asList(text.split(","));
                default -> text;
            };
            field.setter().accept(builder, field.converter().apply(value));
        }
        Q request = builder.build();
        OperationHandler<Q, R> handler = type.handler().get();
        R result = handler.execute(request, new Context());
        for (OutputField<R, ?> output : type.outputs()) {
            System.out.println(output.name() + " = " + output.getter().apply(result));
        }
    }

    private static final class Context implements OperationContext {
        @Override
        public Map<String, Object> config(String prefix) {
            Map<String, Object> values = new LinkedHashMap<>();
            // The file named by OPERATION_CONFIG is read again on every call, and without the
            // variable the map is empty; for prefix "db" the key "db.url" is returned as "url".
            String file = System.getenv("OPERATION_CONFIG");
            if (file == null) {
                return values;
            }
            Properties properties = new Properties();
            try (Reader reader = Files.newBufferedReader(Path.of(file))) {
                properties.load(reader);
            } catch (java.io.IOException exception) {
                throw new java.io.UncheckedIOException(exception);
            }
            for (String key : properties.stringPropertyNames()) {
                if (key.startsWith(prefix + ".")) {
                    values.put(key.substring(prefix.length() + 1), properties.getProperty(key));
                }
            }
            return values;
        }

        @Override
        public Secret secret(String alias) {
            // The environment variable named by the alias is read each time the secret's value is
            // asked for, not when the secret is created.
            return () -> System.getenv(alias);
        }

        @Override
        public String sensitive(String value) {
            return value;
        }

        @Override
        public Locale locale() {
            return Locale.getDefault();
        }
    }
}
