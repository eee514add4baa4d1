/*
 * Static helpers that turn loosely typed task configuration values into checked paths, texts,
 * numbers and lists, and build a DatabaseSpec from a prefixed configuration section. Each
 * converter accepts a few input types and throws IllegalArgumentException for anything else.
 * database() instead reports problems as InterlisTaskException with code DB_CONFIG and phase
 * configuration, with localized text from msg(). The list converters run a single-value converter
 * on every element of an Iterable or array and return an unmodifiable copy.
 */
package ch.so.agi.gretl.internal.formats;

import ch.so.agi.gretl.i18n.Messages;
import ch.so.agi.gretl.internal.InterlisTaskException;
import ch.so.agi.gretl.internal.sql.DatabaseSpec;
import ch.so.agi.gretl.runtime.api.OperationContext;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public final class FormatTaskSupport {
    private FormatTaskSupport() {}

    public static DatabaseSpec database(OperationContext ctx, String prefix) {
        Map<String, Object> cfg = ctx.config(prefix);
        Set<String> allowedKeys = Set.of("jdbcUrl", "user", "passwordSecret");
        // Any key outside the three allowed ones is rejected, so a misspelled key such as jdbcURL
        // fails instead of being silently ignored.
        for (String key : cfg.keySet()) {
            if (!allowedKeys.contains(key)) {
                throw new InterlisTaskException("DB_CONFIG", msg(ctx, "task.db.unknownField", key), "configuration", Optional.empty(), null);
            }
        }
        Object jdbcUrl = cfg.get("jdbcUrl");
        // The pattern variable url is definitely assigned only once this check passes, which is
        // why the return statement can use it.
        if (!(jdbcUrl instanceof CharSequence url) || url.toString().isBlank()) {
            throw new InterlisTaskException("DB_CONFIG", msg(ctx, "task.db.jdbcUrl"), "configuration", Optional.empty(), null);
        }
        // user and password stay null when their keys are absent from the configuration.
        String user = null;
        String password = null;
        Object userRaw = cfg.get("user");
        if (userRaw != null) {
            if (!(userRaw instanceof CharSequence u)) throw new InterlisTaskException("DB_CONFIG", msg(ctx, "task.db.user"), "configuration", Optional.empty(), null);
            user = u.toString();
        }
        Object secretRef = cfg.get("passwordSecret");
        // The configuration holds only a secret alias. The password is looked up through
        // ctx.secret, revealed and passed through ctx.sensitive before it goes into the spec.
        if (secretRef != null) {
            if (!(secretRef instanceof CharSequence secretAlias)) {
                throw new InterlisTaskException("DB_CONFIG", msg(ctx, "task.db.passwordSecret"), "configuration", Optional.empty(), null);
            }
            password = ctx.sensitive(ctx.secret(secretAlias.toString()).reveal());
        }
        return new DatabaseSpec(url.toString(), user, password);
    }

    public static Path path(Object value) {
        // Relative paths are resolved against the working directory and then normalized, so a/../b
        // and b end up as the same absolute path.
        if (value instanceof Path p) return p.toAbsolutePath().normalize();
        if (value instanceof CharSequence s) return Path.of(s.toString()).toAbsolutePath().normalize();
        throw new IllegalArgumentException("Path expected");
    }

    public static String modelSearchPath(Object value) {
        // A Path becomes its absolute, normalized string. Any other value must be non-blank text
        // and is returned unchanged.
        return value instanceof Path p ? p.toAbsolutePath().normalize().toString() : text(value);
    }

    public static String text(Object value) {
        if (value instanceof CharSequence s && !s.toString().isBlank()) return s.toString();
        throw new IllegalArgumentException("Non-blank text expected");
    }

    public static String separator(Object value) {
        // A tab or a space is a valid CSV separator, so only empty text is rejected.
        if (value instanceof CharSequence s && !s.isEmpty()) return s.toString();
        throw new IllegalArgumentException("Non-empty text expected");
    }

    public static Boolean bool(Object value) {
        if (value instanceof Boolean b) return b;
        throw new IllegalArgumentException("Boolean expected");
    }

    public static Integer integer(Object value) {
        // Numbers are truncated by intValue, so 3.9 gives 3. Text must be an optional minus sign
        // followed by digits, and parseInt still throws NumberFormatException, itself an
        // IllegalArgumentException, for out-of-range text such as 9999999999.
        if (value instanceof Number n) return n.intValue();
        if (value instanceof CharSequence s && s.toString().matches("-?[0-9]+")) return Integer.parseInt(s.toString());
        throw new IllegalArgumentException("Integer expected");
    }

    public static List<String> strings(Object value) {
        List<String> values = new ArrayList<>();
        // A single blank or non-text element makes the whole call fail, and nothing is returned.
        if (value instanceof Iterable<?> i) for (Object v : i) values.add(text(v));
        else if (value instanceof Object[] a) for (Object v : a) values.add(text(v));
        else throw new IllegalArgumentException("List expected");
        return List.copyOf(values);
    }

    public static List<String> pathStrings(Object value) {
        List<String> values = new ArrayList<>();
        if (value instanceof Iterable<?> i) for (Object v : i) values.add(modelRepository(v));
        else if (value instanceof Object[] a) for (Object v : a) values.add(modelRepository(v));
        else throw new IllegalArgumentException("List expected");
        return List.copyOf(values);
    }

    private static String modelRepository(Object value) {
        if (value instanceof Path p) return p.toAbsolutePath().normalize().toString();
        // Strings are kept as given rather than turned into paths, because they may name a
        // repository rather than a local directory. Blank text and text containing control
        // characters are refused.
        if (value instanceof CharSequence s && !s.toString().isBlank()
                && s.toString().chars().noneMatch(Character::isISOControl)) return s.toString();
        throw new IllegalArgumentException(
                "Model directory requires a Path or non-blank repository string without control characters");
    }

    public static List<Path> paths(Object value) {
        List<Path> values = new ArrayList<>();
        if (value instanceof Iterable<?> i) for (Object v : i) values.add(path(v));
        else if (value instanceof Object[] a) for (Object v : a) values.add(path(v));
        else throw new IllegalArgumentException("List expected");
        return List.copyOf(values);
    }

    public static String msg(OperationContext ctx, String key, Object... args) {
        return Messages.format(ctx.locale(), key, args);
    }
}
