/*
 * Callback interface whose onNotified receives a notification's user data string.
 */
package net.talveren.asdk.core.alarm;

public interface ScheduledNotificationListenerInternal {
    public void onNotified(String userData);
}
