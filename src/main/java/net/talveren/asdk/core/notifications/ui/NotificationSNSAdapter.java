/*
 * Fills the display list for the activity tab with up to seven "notification_activity" entries
 * that loadByFilter reads from the JSONStorage database. The rows use a rounded default user icon.
 * A loading cell is appended when the limit is reached, and a "none" cell when nothing loads. If
 * INotifications reports type 1 unread, the tab is marked read on the server as "activity" and
 * then in the local cache. The list refresh is posted to the UI thread, and the loaded count is
 * returned.
 */
package net.talveren.asdk.core.notifications.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;

import java.util.List;

import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.RR;
import net.talveren.asdk.core.concurrent.ITaskExecutor;
import net.talveren.asdk.core.concurrent.TaskExecutorFactory;
import net.talveren.asdk.core.notifications.CacheReadMarker;
import net.talveren.asdk.core.notifications.INotifications;
import net.talveren.asdk.core.request.OnResponseCallbackInternal;
import net.talveren.asdk.core.storage.JSONStorage;
import net.talveren.asdk.core.util.Util;

import org.apache.http.HeaderIterator;

public class NotificationSNSAdapter extends NotificationAdapterBase {
    private static final String TAG = NotificationSNSAdapter.class.getName();

    public static final String FILTER_ACTIVITY = "notification_activity";

    public NotificationSNSAdapter(Context ctx, DisplayMetrics metrics, List<NotificationData> displayObjects) {
        super(ctx, metrics, displayObjects);
    }

    public int loadNotifications() {
        JSONStorage storage = Injector.getInstance(JSONStorage.class);
        SQLiteDatabase db = storage.getReadableDatabase();
        Resources r = getContext().getResources();
        Bitmap icon = BitmapFactory.decodeResource(r, RR.drawable("gree_notification_user_default"));

        // This tab uses notification type 2, while the unread check below asks for count type 1.
        mNotificationType = 2;
        // The list is rebuilt from empty on every call.
        mDisplayObjects.clear();

        int cnt = loadByFilter(db, FILTER_ACTIVITY, Util.createRoundedCornerBitmap(icon), 7);
        // Seven rows equal the limit, so more may exist and a loading cell (cellType 3) is
        // appended for paging.
        if (cnt >= 7) {
            NotificationData autopagerize = new NotificationData();
            autopagerize.cellType = 3;
            autopagerize.text = r.getString(RR.string("gree_notification_loading"));
            mDisplayObjects.add(autopagerize);
        }
        // mContentCount is stored before the "none" cell is added, so an empty tab records 0.
        mContentCount = cnt;
        if (cnt <= 0) {
            addNoNotification();
            // if notification is none, placing word of "none"
        }

        INotifications query = Injector.getInstance(INotifications.class);
        if (query != null && query.getNotificationCount(1) > 0) {
            // if notification is unread, send read-mark to server and mark the cached notifications as read
            markAsRead("activity", new OnResponseCallbackInternal<String>() {
                @Override
                public void onSuccess(int statusCode, HeaderIterator headers, String response) {
                    // The cache is marked only after the server succeeds; on failure the response
                    // is just logged and entries stay unread locally.
                    final ITaskExecutor taskExecutor = TaskExecutorFactory.getTaskExecutor(2);
                    taskExecutor.execute(new CacheReadMarker(NotificationSNSAdapter.FILTER_ACTIVITY));
                }

                @Override
                public void onFailure(int statusCode, HeaderIterator headers, String response) {
                    GLog.e(TAG, response);
                }
            });
        }
        // getContext must be an Activity, otherwise the cast throws ClassCastException.
        Activity activity = (Activity)getContext();
        activity.runOnUiThread(new Runnable() {
             @Override
             public void run() {
                 notifyDataSetChanged();
             }
        });
        return cnt;
    }
}
