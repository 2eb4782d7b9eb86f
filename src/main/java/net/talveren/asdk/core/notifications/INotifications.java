package net.talveren.asdk.core.notifications;

/**
 * The unread notification counts, by type: 1 activity, 2 game, 3 friend.
 */
public interface INotifications {
    int getNotificationCount(int type);
}
