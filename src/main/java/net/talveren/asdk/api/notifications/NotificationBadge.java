package net.talveren.asdk.api.notifications;

/**
 * The application's notification badge.
 */
public class NotificationBadge {
    /**
     * Told the application's unread notification count each time the counts are updated.
     */
    public interface BadgeListener {
        void onBadgeCountUpdated(int result);
    }
}
