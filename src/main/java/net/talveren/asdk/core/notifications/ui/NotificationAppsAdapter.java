/*
 * Fills the display list for the apps notification tab with three sections: a pending invite, a
 * section headed by the app name with up to three target notifications and a "see all" cell, and
 * an "other" section with up to seven entries. A loading cell follows if that limit is reached.
 * The invite, app name and see-all data come from a JSON snapshot in a DiskLruCache under the
 * private "notification" directory. Rows are added by the base class's loadByFilter from the
 * JSONStorage database. When INotifications reports type 2 unread, it marks "game" read on the
 * server, then marks both filters read in the cache. The refresh runs on the UI thread.
 */
package net.talveren.asdk.core.notifications.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.IOException;
import java.util.List;

import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.RR;
import com.jakewharton.disklrucache.DiskLruCache;
import net.talveren.asdk.core.concurrent.ITaskExecutor;
import net.talveren.asdk.core.concurrent.TaskExecutorFactory;
import net.talveren.asdk.core.notifications.CacheReadMarker;
import net.talveren.asdk.core.notifications.INotifications;
import net.talveren.asdk.core.request.OnResponseCallbackInternal;
import net.talveren.asdk.core.storage.JSONStorage;
import net.talveren.asdk.core.util.Util;

import org.apache.http.HeaderIterator;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationAppsAdapter extends NotificationAdapterBase {
    private static final String TAG = NotificationAppsAdapter.class.getName();

    /**
     * Cap for the target section; reaching it adds a "see all" cell.
     */
    private static final int TARGET_LOAD_LIMIT = 3;

    public static final String FILTER_TARGET = "notification_target";
    public static final String FILTER_OTHERS = "notification_other";

    public NotificationAppsAdapter(Context ctx, DisplayMetrics metrics, List<NotificationData> displayObjects) {
        super(ctx, metrics, displayObjects);
    }

    public int loadNotifications() {
        JSONStorage storage = Injector.getInstance(JSONStorage.class);
        SQLiteDatabase db = storage.getReadableDatabase();
        int count;

        // 1 for this tab; the friends and SNS adapters set 3 and 2.
        mNotificationType = 1;
        mDisplayObjects.clear();

        // read invites and process
        Resources r = getContext().getResources();
        NotificationData separator1 = new NotificationData();
        separator1.cellType = 1;
        separator1.text = r.getString(RR.string("gree_notification_title_invite"));
        mDisplayObjects.add(separator1);

        // Decoded once and shared by the target and other sections as the rounded default icon.
        Bitmap icon = BitmapFactory.decodeResource(r, RR.drawable("gree_notification_game_default"));
        Bitmap roundedIcon = Util.createRoundedCornerBitmap(icon);

        // IOException escaping loadInvite, such as from closing the cache in its finally block, is
        // ignored so the other sections still load.
        try { loadInvite(db);
        } catch (IOException e) { }
        // load apps & recipients and process
        try { count = loadTarget(db, roundedIcon);
            // Also reached when no cached snapshot exists, since loadTarget then returns 0 without
            // adding a header.
            if (count <= 0) {
                addNoNotification();
                // if notification is none, placing word of "none"
            }
        } catch (IOException e1) { count = 0; }
        int otherCount = 0;
        // load others and process
        otherCount = loadOthers(db, roundedIcon);

        // 7 equals loadOthers' limit; hitting it suggests more exist, so a loading cell (cellType
        // 3) is appended for paging.
        if (otherCount >= 7) {
            NotificationData autopagerize = new NotificationData();
            autopagerize.cellType = 3;
            autopagerize.text = r.getString(RR.string("gree_notification_loading"));
            mDisplayObjects.add(autopagerize);
        }
        INotifications query = Injector.getInstance(INotifications.class);
        if (query != null && query.getNotificationCount(2) > 0) {
            // if notification is unread, send read-mark to server and mark the cached notifications as read
            markAsRead("game", new OnResponseCallbackInternal<String>() {
                @Override
                public void onSuccess(int statusCode, HeaderIterator headers, String response) {
                    // Runs only after the server accepts the read mark; both filters are shown in
                    // this tab, so both are marked.
                    final ITaskExecutor taskExecutor = TaskExecutorFactory.getTaskExecutor(2);
                    taskExecutor.execute(new CacheReadMarker(NotificationAppsAdapter.FILTER_TARGET));
                    taskExecutor.execute(new CacheReadMarker(NotificationAppsAdapter.FILTER_OTHERS));
                }

                @Override
                public void onFailure(int statusCode, HeaderIterator headers, String response) {
                    GLog.e(TAG, response);
                }
            });
        }
        // Counts only the other section, while the return value adds target entries: 3 target and
        // 7 other give mContentCount 7 and a return of 10.
        mContentCount = otherCount;
        // getContext must be an Activity, otherwise the cast throws ClassCastException.
        Activity activity = (Activity)getContext();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
        return count + otherCount;
    }

    private void loadInvite(SQLiteDatabase db) throws IOException {
        File dir = getContext().getDir("notification", Context.MODE_PRIVATE);
        DiskLruCache cache = null;
        DiskLruCache.Snapshot snapshot = null;
        NotificationData data = new NotificationData();

        try {
            // Opened with app version 1, one value per entry and a 1 MiB cap, and closed in
            // finally on every call.
            cache = DiskLruCache.open(dir, 1, 1, 1048576L);
            snapshot = cache.get("notification_json_all");
            // No snapshot means no invite cell; the invite header above stays.
            if (snapshot == null) return;

            JSONObject json = new JSONObject(snapshot.getString(0));
            // A missing "invite" or "message" key throws JSONException, which is logged, and the
            // cell is not added.
            data.json = (JSONObject) json.get("invite");
            data.text = data.json.getString("message");
            data.cellType = 2;
            mDisplayObjects.add(data);
        } catch (IOException e) {
            GLog.printStackTrace(TAG, e);
        } catch (JSONException e) {
            GLog.printStackTrace(TAG, e);
        } finally {
            if (snapshot != null) snapshot.close();
            if (cache != null) cache.close();
        }
    }

    private int loadTarget(SQLiteDatabase db, Bitmap bitmap) throws IOException {
        int cnt = 0;
        File dir = getContext().getDir("notification", Context.MODE_PRIVATE);
        DiskLruCache cache = null;
        DiskLruCache.Snapshot snapshot = null;
        try {
            cache = DiskLruCache.open(dir, 1, 1, 1048576L);
            snapshot = cache.get("notification_json_all");
            // Returns before adding the app-name header, so without a cache the section has no
            // header.
            if (snapshot == null) return 0;

            NotificationData header = new NotificationData();
            JSONObject json = new JSONObject(snapshot.getString(0));
            header.text = json.getString("app_name");
            header.cellType = 1;
            mDisplayObjects.add(header);

            cnt = loadByFilter(db, FILTER_TARGET, bitmap, TARGET_LOAD_LIMIT);

            // Reaching the limit implies more may exist; the cell carries the cached "target"
            // object. A missing "target" is logged and cnt is still returned.
            if (cnt >= TARGET_LOAD_LIMIT) {
                Resources r = getContext().getResources();
                NotificationData data = new NotificationData();
                data.cellType = 2;
                data.json = json.getJSONObject("target");
                data.text = r.getString(RR.string("gree_notification_see_all"));
                mDisplayObjects.add(data);
            }
        } catch (IOException e) {
            GLog.printStackTrace(TAG, e);
        } catch (JSONException e) {
            GLog.printStackTrace(TAG, e);
        } finally {
            if (snapshot != null) snapshot.close();
            if (cache != null) cache.close();
        }
        // Holds the rows loaded before any exception, or 0.
        return cnt;
    }

    private int loadOthers(SQLiteDatabase db, Bitmap bitmap) {
        Resources r = getContext().getResources();
        NotificationData header = new NotificationData();
        header.cellType = 1;
        header.text = r.getString(RR.string("gree_notification_title_other"));
        mDisplayObjects.add(header);

        int cnt = loadByFilter(db, FILTER_OTHERS, bitmap, 7);

        // cellType 4 marks an empty other section beneath its header.
        if (cnt <= 0) {
            NotificationData none = new NotificationData();
            none.cellType = 4;
            mDisplayObjects.add(none);
        }
        return cnt;
    }
}
