package net.talveren.asdk.stub;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.CalendarContract;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * STAND-IN for the device's calendar provider: CalendarContract's calendars and events, kept in
 * memory. Tests register it for CalendarContract.AUTHORITY under Robolectric and add calendars
 * through the content resolver. An event must name a calendar it holds.
 */
public class CalendarProvider extends ContentProvider {
    private final Map<String, Map<Long, ContentValues>> tables = new LinkedHashMap<String, Map<Long, ContentValues>>();
    private long nextId = 1;

    @Override
    public boolean onCreate() {
        tables.put(CalendarContract.Calendars.CONTENT_URI.getPath(), new LinkedHashMap<Long, ContentValues>());
        tables.put(CalendarContract.Events.CONTENT_URI.getPath(), new LinkedHashMap<Long, ContentValues>());
        return true;
    }

    /** The table a URI names, with or without a row id. */
    private Map<Long, ContentValues> table(Uri uri) {
        Map<Long, ContentValues> table = tables.get(uri.getPath());
        if (table == null && uri.getLastPathSegment() != null) {
            String path = uri.getPath();
            table = tables.get(path.substring(0, path.lastIndexOf('/')));
        }
        if (table == null) throw new IllegalArgumentException("Unknown URI " + uri);
        return table;
    }

    /** The row id a URI names, or null for a whole table. */
    private Long rowId(Uri uri) {
        return tables.containsKey(uri.getPath()) ? null : ContentUris.parseId(uri);
    }

    /**
     * Selection, selection arguments and sort order are ignored in this stub, and rows come back
     * in insertion order. The platform's calendar provider filters and orders rows by them.
     */
    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        Map<Long, ContentValues> table = table(uri);
        Long id = rowId(uri);
        MatrixCursor cursor = new MatrixCursor(projection);
        for (Map.Entry<Long, ContentValues> row : table.entrySet()) {
            if (id != null && !id.equals(row.getKey())) continue;
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                values[i] = BaseColumns._ID.equals(projection[i]) ? row.getKey() : row.getValue().get(projection[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        Map<Long, ContentValues> table = table(uri);
        if (table == tables.get(CalendarContract.Events.CONTENT_URI.getPath())) {
            Long calendarId = values.getAsLong(CalendarContract.Events.CALENDAR_ID);
            if (calendarId == null || !tables.get(CalendarContract.Calendars.CONTENT_URI.getPath()).containsKey(calendarId)) {
                throw new IllegalArgumentException("No calendar " + calendarId);
            }
            if (values.getAsLong(CalendarContract.Events.DTSTART) == null
                    || values.getAsString(CalendarContract.Events.EVENT_TIMEZONE) == null) {
                throw new IllegalArgumentException("An event needs dtstart and eventTimezone");
            }
        }
        long id = nextId++;
        table.put(id, new ContentValues(values));
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        return table(uri).remove(ContentUris.parseId(uri)) != null ? 1 : 0;
    }

    /**
     * Changes nothing and reports 0 rows in this stub, whereas the platform's calendar provider
     * updates the matching rows.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
