package com.ggee;

import android.app.Activity;

import net.talveren.asdk.core.util.CoreData;

/**
 * STAND-IN for the game-platform SDK: the application id and server id come from the settings
 * applicationId and serverId (0 when absent).
 */
public class GgeeSdk {
    private static final GgeeSdk sInstance = new GgeeSdk();
    private Activity mActivity;

    public static GgeeSdk getInstance() {
        return sInstance;
    }

    public void setCurrentActivity(Activity activity) {
        mActivity = activity;
    }

    public String getApplicationId() {
        return CoreData.get("applicationId", "");
    }

    public int getServerId() {
        return Integer.parseInt(CoreData.get("serverId", "0"));
    }
}
