/*
 * Holds the active ResourceBundle in a static field, English by default, and returns localized,
 * formatted texts from it.
 */
package com.cyromex.discovery;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class LanguageFactory {
    public static ResourceBundle rb = ResourceBundle.getBundle("languages.locale_en");
    
    public static void load(final String value) {
        Locale l = new Locale(value);
        // Also sets the JVM default locale, which get_text formats with. Clearing the cache makes
        // a repeated load re-read the bundle.
        Locale.setDefault(l);
        ResourceBundle.clearCache();
        try {
            rb = Utf8ResourceBundle.getBundle("languages.locale", l);
        } catch (MissingResourceException e) {
            // Fallback runs once: if the English bundle is missing too, rb keeps its previous
            // bundle.
            if (value.equals("EN")) return;
            System.err.println("Locale "+value+" not found. Using english");
            load("EN");
        }
    }
    
    public static Locale get_locale() {
        return Locale.getDefault();
    }
    
    public static String get_text(final String name, final String... args) {
        String line="";
        // A missing key yields an empty string. Otherwise args fill the format, e.g. "%s found"
        // with "3" gives "3 found".
        try {
            line = rb.getString(name);
            return String.format(get_locale(), line, (Object[])args);
        } catch (MissingResourceException e ) {
        }
        return line;
    }
}
