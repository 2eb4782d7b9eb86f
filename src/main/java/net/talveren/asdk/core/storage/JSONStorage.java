package net.talveren.asdk.core.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The notifications last loaded from the server: one row each, with the list (filter) it belongs
 * to, its JSON text and whether it is unread, in the server's order.
 */
public class JSONStorage extends SQLiteOpenHelper {
    private static final String DB_NAME = "gree_notifications.db";
    private static final int DB_VERSION = 1;
    public static final String TABLE = "notifications";

    public JSONStorage(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, filter TEXT, json TEXT,"
                + " unread INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }

    /** Replaces the filter's rows by the items (none when null); an item's "unread" sets the flag. */
    public void replace(String filter, JSONArray items) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete(TABLE, "filter = ?", new String[] {filter});
            for (int i = 0; items != null && i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                ContentValues values = new ContentValues();
                values.put("filter", filter);
                values.put("json", item.toString());
                values.put("unread", item.optBoolean("unread") ? 1 : 0);
                db.insert(TABLE, null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
