/*
 * Reads and writes long values by key in one private preferences file, and each put is saved at
 * once.
 */
package net.talveren.asdk.core.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Small values the SDK keeps across runs, in the application's shared preferences.
 */
public class LocalStorage {
    private static final String PREFS_NAME = "net.talveren.asdk.LocalStorage";
    private final SharedPreferences prefs;

    public LocalStorage(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public long getLong(String key, long defValue) {
        return prefs.getLong(key, defValue);
    }

    public void putLong(String key, long value) {
        // commit writes synchronously before it returns, so a later read or a new process run sees
        // the value.
        prefs.edit().putLong(key, value).commit();
    }
}
