/*
 * Looks up a pattern by key in the messages bundle for a locale and fills its placeholders with
 * MessageFormat under that same locale.
 */
package ch.so.agi.gretl.i18n;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/** Formats the texts of the {@code messages} bundle. */
public final class Messages {
    private static final String BUNDLE = "ch.so.agi.gretl.i18n.messages";

    private Messages() {
    }

    public static String format(Locale locale, String key, Object... args) {
        ResourceBundle bundle = ResourceBundle.getBundle(BUNDLE, locale);
        return new MessageFormat(bundle.getString(key), locale).format(args);
    }
}
