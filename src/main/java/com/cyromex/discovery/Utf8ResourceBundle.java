package com.cyromex.discovery;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Since Java 9 ResourceBundle reads properties files as UTF-8, so this hands on to it. Throws
 * MissingResourceException where no bundle exists.
 */
public class Utf8ResourceBundle {
    public static ResourceBundle getBundle(String baseName, Locale locale) {
        return ResourceBundle.getBundle(baseName, locale);
    }
}
