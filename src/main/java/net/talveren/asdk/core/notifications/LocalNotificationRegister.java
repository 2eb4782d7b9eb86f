package net.talveren.asdk.core.notifications;

import android.util.SparseArray;

import net.talveren.asdk.core.alarm.ScheduledNotificationListenerInternal;

/**
 * The local notifications scheduled in this process, by notify id, with the userData each carries.
 * When one is posted, the listener receives its userData and the entry is dropped.
 */
public class LocalNotificationRegister {
    private static final SparseArray<String> sUserData = new SparseArray<String>();
    private static ScheduledNotificationListenerInternal sListener;

    public static void setListener(ScheduledNotificationListenerInternal listener) {
        sListener = listener;
    }

    public static synchronized void register(int notifyId, String userData) {
        sUserData.put(notifyId, userData);
    }

    /** userData is null for an id that was not registered. */
    public static void notified(int notifyId) {
        String userData;
        synchronized (LocalNotificationRegister.class) {
            userData = sUserData.get(notifyId);
            sUserData.remove(notifyId);
        }
        if (sListener != null) {
            sListener.onNotified(userData);
        }
    }
}
