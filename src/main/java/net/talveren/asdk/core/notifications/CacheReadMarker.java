/*
 * Sets the unread column to 0 in every row of the storage table whose filter column equals the
 * given filter, each time it is run.
 */
package net.talveren.asdk.core.notifications;

import android.content.ContentValues;

import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.storage.JSONStorage;

/**
 * Marks the cached notifications of one filter read.
 */
public class CacheReadMarker implements Runnable {
    private final String mFilter;

    public CacheReadMarker(String filter) {
        mFilter = filter;
    }

    @Override
    public void run() {
        ContentValues values = new ContentValues();
        // Any nonzero unread draws a cell bold in the lists, so 0 is what reads as read.
        values.put("unread", 0);
        Injector.getInstance(JSONStorage.class).getWritableDatabase()
                .update(JSONStorage.TABLE, values, "filter = ?", new String[] {mFilter});
    }
}
