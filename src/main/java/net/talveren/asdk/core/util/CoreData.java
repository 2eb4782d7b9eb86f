/*
 * Process-wide string settings kept in a concurrent map. A put with null deletes the key, so get
 * never returns a stored null, and get with a default falls back for removed keys.
 */
package net.talveren.asdk.core.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The platform's settings: the configuration XML, then the options given to initialize.
 */
public class CoreData {
    private static final Map<String, String> sData = new ConcurrentHashMap<String, String>();

    public static String get(String key) {
        return sData.get(key);
    }

    public static String get(String key, String defaultValue) {
        String value = sData.get(key);
        return value != null ? value : defaultValue;
    }

    public static void put(String key, String value) {
        if (value == null) {
            sData.remove(key);
        } else {
            sData.put(key, value);
        }
    }

    public static void putAll(Map<String, Object> options) {
        if (options == null) {
            return;
        }
        for (Map.Entry<String, Object> entry : options.entrySet()) {
            // Values that are not strings are stored as their String.valueOf text: for example,
            // Integer 5 becomes "5". A null value removes the key.
            put(entry.getKey(), entry.getValue() == null ? null : String.valueOf(entry.getValue()));
        }
    }
}
