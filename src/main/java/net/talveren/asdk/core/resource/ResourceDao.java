/*
 * Maps Resource objects to rows of the resources table and back, over a SQLiteDatabase the caller
 * supplies. Every lookup goes through find, which runs one parameterised selection ordered by _id
 * and builds a Resource for each row. The single-result lookups take the lowest-_id match. insert,
 * update and delete work by _id, and insert writes the new id back into the Resource.
 */
package net.talveren.asdk.core.resource;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes the rows of ResourceDatabaseHelper's table.
 */
public class ResourceDao {
    private static final String TABLE = ResourceDatabaseHelper.TABLE;
    private final SQLiteDatabase mDB;

    public ResourceDao(SQLiteDatabase db) {
        mDB = db;
    }

    public Resource findByName(String name) {
        // Several rows can share a name; first returns the one with the smallest _id, or null when
        // none match.
        return first(find("name = ?", name));
    }

    public Resource findByUrl(String url) {
        return first(find("original_file_url = ?", url));
    }

    public List<Resource> findByStoredType(String storedType) {
        return find("stored_type = ?", storedType);
    }

    public List<Resource> findByStatus(String status) {
        return find("status = ?", status);
    }

    /** Names that contain the key. */
    public List<Resource> findByNameIncludeSpecifiedkey(String key) {
        // instr gives the 1-based position of key in name, or 0 when it is absent, so > 0 means
        // the name contains it. Unlike LIKE, '%' and '_' in the key match only themselves.
        return find("instr(name, ?) > 0", key);
    }

    /** Names that match a pattern in which '*' stands for any characters ("*" is every name). */
    public List<Resource> findByAmbiguousName(String name) {
        // GLOB is case-sensitive, and '?' and '[...]' act as wildcards too.
        return find("name GLOB ?", name);
    }

    public long insert(Resource r) {
        // SQLiteDatabase.insert returns the new row id, or -1 on error, and either value is set on
        // r.
        long id = mDB.insert(TABLE, null, values(r));
        r.setId(id);
        return id;
    }

    public int update(Resource r) {
        // Every column is overwritten from r, nulls included. The result is the number of rows
        // changed, which is 0 when no row has r's id.
        return mDB.update(TABLE, values(r), "_id = ?", new String[] { String.valueOf(r.getId()) });
    }

    public int delete(long id) {
        return mDB.delete(TABLE, "_id = ?", new String[] { String.valueOf(id) });
    }

    private ContentValues values(Resource r) {
        ContentValues values = new ContentValues();
        values.put("name", r.getName());
        values.put("status", r.getStatus());
        values.put("stored_type", r.getStoredType());
        values.put("original_file_url", r.getOriginalFileUrl());
        values.put("uri", r.getUri());
        return values;
    }

    private List<Resource> find(String selection, String arg) {
        List<Resource> resources = new ArrayList<Resource>();
        Cursor c = mDB.query(TABLE, null, selection, new String[] { arg }, null, null, "_id");
        try {
            while (c.moveToNext()) {
                Resource r = new Resource().setName(c.getString(c.getColumnIndexOrThrow("name")))
                        .setStatus(c.getString(c.getColumnIndexOrThrow("status")))
                        .setStoredType(c.getString(c.getColumnIndexOrThrow("stored_type")))
                        .setOriginalFileUrl(c.getString(c.getColumnIndexOrThrow("original_file_url")))
                        .setUri(c.getString(c.getColumnIndexOrThrow("uri")));
                r.setId(c.getLong(c.getColumnIndexOrThrow("_id")));
                resources.add(r);
            }
        } finally {
            // The finally block closes the cursor even when getColumnIndexOrThrow throws for a
            // missing column.
            c.close();
        }
        return resources;
    }

    private static Resource first(List<Resource> resources) {
        return resources.isEmpty() ? null : resources.get(0);
    }
}
