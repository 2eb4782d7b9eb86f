package net.talveren.asdk.core.notifications;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import net.talveren.asdk.api.notifications.NotificationBadge;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.request.JsonClient;
import net.talveren.asdk.core.request.OnResponseCallbackInternal;
import net.talveren.asdk.core.util.Url;

import org.apache.http.HeaderIterator;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in user's unread notification counts as the server last gave them. Each update tells
 * every application count listener the game count (type 2).
 */
public class NotificationCounts implements INotifications {
    private static final String TAG = NotificationCounts.class.getSimpleName();
    /** The server's names of the types 1, 2 and 3. */
    private static final String[] TYPES = {null, "activity", "game", "friend"};

    private final int[] mCounts = new int[TYPES.length];
    private final Set<NotificationBadge.BadgeListener> mListeners = new CopyOnWriteArraySet<NotificationBadge.BadgeListener>();

    public int getNotificationCount(int type) {
        return type > 0 && type < mCounts.length ? mCounts[type] : 0;
    }

    /** Adding a listener again changes nothing. */
    public void addApplicationCountListener(NotificationBadge.BadgeListener listener) {
        mListeners.add(listener);
    }

    public void updateCounts() {
        updateCounts(null);
    }

    /**
     * Fetches the counts; then, on the main thread, tells the listeners and runs done (when not
     * null, also after a failure).
     */
    public void updateCounts(final Runnable done) {
        new JsonClient().oauth(Url.getApiEndpointWithAction("/notification/@me/@count"), "GET", null, false,
                new OnResponseCallbackInternal<String>() {
            @Override
            public void onSuccess(int statusCode, HeaderIterator headers, String response) {
                try {
                    JSONObject entry = new JSONObject(response).getJSONObject("entry");
                    for (int type = 1; type < TYPES.length; type++) {
                        mCounts[type] = entry.optInt(TYPES[type], 0);
                    }
                    for (NotificationBadge.BadgeListener listener : mListeners) {
                        listener.onBadgeCountUpdated(mCounts[2]);
                    }
                } catch (JSONException e) {
                    GLog.printStackTrace(TAG, e);
                }
                if (done != null) {
                    done.run();
                }
            }

            @Override
            public void onFailure(int statusCode, HeaderIterator headers, String response) {
                GLog.e(TAG, "counts not updated: " + statusCode + " " + response);
                if (done != null) {
                    done.run();
                }
            }
        });
    }
}
