package net.talveren.asdk.core.notifications.ui;

import android.graphics.Bitmap;

import org.json.JSONObject;

/**
 * One cell of a notification list. cellType: 0 a notification, 1 a section header, 2 a link cell
 * (invite, "see all") whose json says where it leads, 3 the loading cell, 4 the "none" cell.
 */
public class NotificationData {
    public int cellType;
    public String text;
    public JSONObject json;
    public Bitmap icon;
    public boolean unread;
}
