/*
 * Base of the notification list adapters. Subclasses fill the shared cell list from the local
 * storage table, using loadByFilter and addNoNotification, and getView draws every cell as a
 * single text view with an optional icon. markAsRead posts a read mark for one type to the server.
 * Cells are added to mDisplayObjects directly, not through ArrayAdapter's add, so the adapter
 * sends no change notice on its own.
 */
package net.talveren.asdk.core.notifications.ui;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.RR;
import net.talveren.asdk.core.request.JsonClient;
import net.talveren.asdk.core.request.OnResponseCallbackInternal;
import net.talveren.asdk.core.storage.JSONStorage;
import net.talveren.asdk.core.util.Url;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A notification list over the cells in mDisplayObjects; subclasses fill them from the cache.
 */
public abstract class NotificationAdapterBase extends ArrayAdapter<NotificationData> {
    private static final String TAG = NotificationAdapterBase.class.getSimpleName();

    protected final List<NotificationData> mDisplayObjects;
    protected final DisplayMetrics mMetrics;
    /** The position of this list among the notification lists: 1 apps, 2 SNS, 3 friends. */
    protected int mNotificationType;
    /** The notifications of the last load. */
    protected int mContentCount;

    public NotificationAdapterBase(Context ctx, DisplayMetrics metrics, List<NotificationData> displayObjects) {
        // Resource id 0 is passed because getView builds its own views and never inflates one.
        super(ctx, 0, displayObjects);
        // The same list the ArrayAdapter serves, so adding to it changes what getItem returns.
        mDisplayObjects = displayObjects;
        mMetrics = metrics;
    }

    /** Fills the cells from the cache; returns the notifications listed. */
    public abstract int loadNotifications();

    protected void addNoNotification() {
        NotificationData none = new NotificationData();
        // Cell type 4 is the "none" cell. It draws in normal weight because it is not a header and
        // unread defaults to false.
        none.cellType = 4;
        none.text = getContext().getString(RR.string("gree_notification_none"));
        mDisplayObjects.add(none);
    }

    /** Adds up to limit cached notifications of the filter, with the icon; returns how many. */
    protected int loadByFilter(SQLiteDatabase db, String filter, Bitmap bitmap, int limit) {
        int count = 0;
        // Rows come in insertion order (_id), capped by limit; for example, limit 3 with 5
        // matching rows gives the first 3. The limit is bound as a string because rawQuery takes
        // only string arguments.
        Cursor cursor = db.rawQuery("SELECT json, unread FROM " + JSONStorage.TABLE
                + " WHERE filter = ? ORDER BY _id LIMIT ?", new String[] {filter, String.valueOf(limit)});
        try {
            while (cursor.moveToNext()) {
                NotificationData data = new NotificationData();
                // The catch sits outside the loop, so a row with bad JSON ends it. The rows before
                // it stay added and counted, and later rows are skipped.
                data.json = new JSONObject(cursor.getString(0));
                data.text = data.json.optString("message");
                // Any nonzero unread marks the cell unread, which getView draws bold.
                data.unread = cursor.getInt(1) != 0;
                data.icon = bitmap;
                mDisplayObjects.add(data);
                count++;
            }
        } catch (JSONException e) {
            GLog.printStackTrace(TAG, e);
        } finally {
            cursor.close();
        }
        return count;
    }

    /** Tells the server that the user has read the notifications of the type ("game", ...). */
    protected void markAsRead(String type, OnResponseCallbackInternal<String> callback) {
        // The type goes through JSONObject.quote, so quotes or backslashes in it cannot break the
        // JSON body.
        new JsonClient().oauth(Url.getApiEndpointWithAction("/notification/@me/@read"), "POST", null,
                "{\"type\":" + JSONObject.quote(type) + "}", false, callback);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is reused only when it is a TextView, which every cell here is.
        TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(getContext());
        NotificationData data = getItem(position);
        // 8 dp converted to pixels and truncated toward zero; for example, density 1.5 gives 12
        // px.
        int padding = (int) (8 * mMetrics.density);
        view.setPadding(padding, padding, padding, padding);
        view.setText(data.text);
        // Section headers (cellType 1) and unread cells are bold; every other cell is normal
        // weight.
        view.setTypeface(null, data.cellType == 1 || data.unread ? Typeface.BOLD : Typeface.NORMAL);
        BitmapDrawable icon = null;
        if (data.icon != null) {
            icon = new BitmapDrawable(getContext().getResources(), data.icon);
            // The icon is 40 dp square, 80 px at density 2.0. setCompoundDrawables draws only
            // within bounds set beforehand, so they are set here.
            int size = (int) (40 * mMetrics.density);
            icon.setBounds(0, 0, size, size);
        }
        // A null icon clears any icon left over in a recycled view.
        view.setCompoundDrawables(icon, null, null, null);
        view.setCompoundDrawablePadding(padding);
        return view;
    }
}
