/*
 * Looks up English texts from a resource bundle named after this class, loaded once when the class
 * initializes. A missing key yields the given default or the key between '!' marks, as "!x!" for
 * key "x". format applies MessageFormat to that text; a formatting failure is logged and returns
 * key, pattern and exception joined by '!'.
 */
package com.galvedor.server;

import com.galvedor.ILog;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

@SuppressWarnings("javadoc")
public class Messages {
    private Messages() {}
    
    private static final String bundleBaseName = Messages.class.getName();
    private static final ResourceBundle bundle = ResourceBundle.getBundle(bundleBaseName, Locale.ENGLISH);
        
    public static String getString(final String key) {
        return getString(key, null);
    }

    public static String getString(final String key, final String defaultValue) {
        try {
            return bundle.getString(key);
        } catch (Exception e) {
            return defaultValue != null ? defaultValue : '!' + key  + '!';
        }
    }

    public static String format(final String key, final Object... arguments) {
        return format(key, null, arguments);
    }
    
    public static String format(final String key, final String defaultValue, final Object... arguments) {
        final String format = getString(key, defaultValue);
        try {
            return new MessageFormat(format, bundle.getLocale()).format(arguments, new StringBuffer(), null).toString();
        } catch (Exception e) {
            ILog.SEVERE(Messages.class, "Failed Message.format", arguments, e);
            return '!' + key  + '!' + format + '!' + e + '!';
        }
    }
}
