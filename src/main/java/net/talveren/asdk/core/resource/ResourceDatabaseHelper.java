/*
 * Creates and versions the SQLite file that ResourceDao reads. TABLE is package-visible so both
 * classes use the same table name.
 */
package net.talveren.asdk.core.resource;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The resource database: one table of the resources' name, status, stored type, original URL and
 * URI.
 */
public class ResourceDatabaseHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "gree_resources.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on the next open.
     */
    private static final int DB_VERSION = 1;
    static final String TABLE = "resources";

    public ResourceDatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, status TEXT,"
                + " stored_type TEXT, original_file_url TEXT, uri TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops the table and builds it again, so every stored resource row is
        // lost.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }
}
