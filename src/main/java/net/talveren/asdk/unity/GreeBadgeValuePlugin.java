/*
 * Serves notification counts to Unity and asks for them to be refreshed, pushing each refreshed
 * count to the Unity object "GreeReceiver" through its OnBadgeCountUpdated method. The
 * NotificationCounts instance is fetched lazily from Injector and then shared by every call.
 * updateBadgeValue registers this singleton as a listener and then triggers the refresh, so new
 * counts come back through onBadgeCountUpdated.
 */
package net.talveren.asdk.unity;

import com.unity3d.player.UnityPlayer;

import net.talveren.asdk.api.notifications.NotificationBadge;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.notifications.NotificationCounts;

public class GreeBadgeValuePlugin extends UnityMessageSender
        implements NotificationBadge.BadgeListener {
    private static NotificationCounts mNotificationCounts;
    private static String TAG = "GreeBadgeValuePlugin";

    private static GreeBadgeValuePlugin plugin = new GreeBadgeValuePlugin();

    private GreeBadgeValuePlugin() {
    }

    public static GreeBadgeValuePlugin getInstance() {
        return plugin;
    }

    /**
     * The first call obtains the instance from Injector, and later calls reuse the stored one.
     */
    private static NotificationCounts getNotificationCounts() {
        if (mNotificationCounts == null) {
            mNotificationCounts = Injector.getInstance(NotificationCounts.class);
        }
        return mNotificationCounts;
    }

    public int getBadgeValue(int type) {
        GLog.v(TAG, "getBadgeValue - type: " + type);
        return getNotificationCounts().getNotificationCount(type);
    }

    public void updateBadgeValue() {
        updateBadgeValues(this);
    }

    /**
     * The listener is added before updateCounts on each call, so it is in place for this refresh;
     * a null listener only triggers the refresh.
     */
    private static void updateBadgeValues(NotificationBadge.BadgeListener listener) {
        if (listener != null) {
            getNotificationCounts().addApplicationCountListener(listener);
        }
        getNotificationCounts().updateCounts();
    }

    @Override
    public void onBadgeCountUpdated(int result) {
        GLog.v(TAG, "badge count updated: " + result);
        // The count is sent as decimal text, for example 3 becomes "3", because UnitySendMessage
        // carries only a string.
        UnityPlayer.UnitySendMessage("GreeReceiver", "OnBadgeCountUpdated",
                Integer.toString(result));
    }
}
