/*
 * Handles alarm broadcasts whose action contains the base string. It builds a notification from
 * the intent's title, message and ticker extras and posts it under the intent's notifyId. Tapping
 * the notification reopens this app's task if one is found among recent tasks, and otherwise
 * starts the package's launch activity. After posting, LocalNotificationRegister is told that the
 * id was shown.
 */
package net.talveren.asdk.core.alarm;

import java.util.List;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.NotificationCompat;

import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.RR;
import net.talveren.asdk.core.notifications.LocalNotificationRegister;
import net.talveren.asdk.core.util.Util;

public class ScheduledNotificationEternalReceiver extends BroadcastReceiver {
    private final static String TAG = ScheduledNotificationEternalReceiver.class.getName();
    public static final String LOCAL_NOTIFICATION_ACTION_BASE = "net.talveren.asdk.api.alarm";
    protected static final int CHECK_TASK_NUM = 50;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Matching uses contains, so actions with suffixes appended to the base string are
        // accepted and all other actions are ignored.
        if (intent.getAction().contains(LOCAL_NOTIFICATION_ACTION_BASE) == false) {
            return;
        }
        // A missing id defaults to 0; posting again with the same id replaces the earlier
        // notification.
        int notifyId = intent.getIntExtra("notifyId", 0);
        GLog.d(TAG, "-----------Receiving Broadcast for Notification------- with id:" + notifyId);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        String title = intent.getStringExtra("title");
        String message = intent.getStringExtra("message");
        String barMessage = intent.getStringExtra("barMessage");

        Intent intentRunningActivity = null;
        PackageManager pm = context.getPackageManager();

        // Reuse the base intent of this app's task among the recent tasks, if any.
        final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Only the first 50 recent tasks are scanned, and the first task whose base component
        // belongs to this package wins.
        final List<ActivityManager.RecentTaskInfo> recentTasks = activityManager.getRecentTasks(CHECK_TASK_NUM, 0);
        for (final ActivityManager.RecentTaskInfo record : recentTasks) {
            ComponentName cn = record.baseIntent.getComponent();
            if (cn.getPackageName().equals(context.getPackageName())) {
                intentRunningActivity = record.baseIntent;
                break;
            }
        }

        // If fail to get last activity from list, start my first activity.
        if (intentRunningActivity == null) {
            intentRunningActivity = pm.getLaunchIntentForPackage(context.getPackageName());
        }

        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
        // PendingIntent, whose extras the newest intent replaces.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intentRunningActivity,
                PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(RR.drawable("gree_notification_logo")).setContentTitle(title).setContentText(message);
        builder.setTicker(barMessage);
        builder.setContentIntent(contentIntent);

        Notification notification = builder.getNotification();
        long[] vibConfig = Util.getVibrateConfiguration(context);
        // A pattern is set only when a non-empty one is configured, so the default is kept
        // otherwise.
        if (vibConfig != null && vibConfig.length > 0) {
            notification.vibrate = vibConfig;
        }
        // Assigning the flags replaces any the builder set; auto-cancel dismisses the notification
        // when it is tapped.
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        nm.notify(notifyId, notification);
        LocalNotificationRegister.notified(notifyId);
    }
}
