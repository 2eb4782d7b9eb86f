/*
 * Unity player activity that connects the host app to the platform SDKs across its lifecycle. On
 * create and on each new intent, it loads launch arguments from the "greeArgs" extra into
 * GreePlatformPlugin, and it opens the notification board when the intent carries notification
 * data. On create it also registers itself with GreePlatform and GgeeSdk, and on destroy it
 * unregisters from GreePlatform. On every resume it picks a crash-report identifier from the
 * GgeeSdk app and server ids and, if one matches, registers CrashManager with a listener whose
 * report text joins the state last set through setLatestState with JVM memory figures.
 */
package net.talveren.asdk.unity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.ggee.GgeeSdk;
import com.unity3d.player.UnityPlayerActivity;

import java.net.URLDecoder;

import net.talveren.asdk.api.GreePlatform;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.notifications.RelayActivity;
import net.talveren.reward.sdk.GreeAdsReward;
import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.CrashManagerListener;

import org.json.JSONException;
import org.json.JSONObject;

public class GreeCustomPlayerActivity extends UnityPlayerActivity {
    private final static String TAG = "GreeCustomPlayerActivity";

    /**
     * Shared by all instances and written through setLatestState; the crash description reads it
     * when a report is built, so it holds the value set last, and stays empty until the first
     * call.
     */
    private static String latestState = "";
    /**
     * Filled from GreePlatformPlugin in onCreate; onResume uses its own local of the same name
     * taken from GgeeSdk, so this field plays no part in crash registration.
     */
    private static String appId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Launch arguments are handled first, so GreePlatformPlugin holds them before
        // registerActivity and the application-id read below run.
        handlePlatformArgs(getIntent());
        // Check incoming activity intent bundle. If it is an intent from
        // notifications, go to notification board; otherwise do nothing.
        Bundle bundle = getIntent().getBundleExtra("gree:notification_data");
        if (bundle != null) {
            GLog.v(TAG, "Launching notification board.");
            RelayActivity.redirectToNotificationBoard(this, bundle);
        }

        GreePlatform.registerActivity(this);
        appId = GreePlatformPlugin.getInstance().getApplicationId();
        GreeAdsReward.setAppInfo("YOUR_REWARD_SITE_ID", "YOUR_REWARD_SITE_KEY", false);

        GgeeSdk.getInstance().setCurrentActivity(this);

        GLog.v(TAG, "Created!!!");

    }

    @Override
    protected void onDestroy() {
        GreePlatform.unRegisterActivity(this);
        super.onDestroy();

        GLog.v(TAG, "Destroyed!!!");
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        
        // This local shadows the static appId field and comes from GgeeSdk.
        String appId = GgeeSdk.getInstance().getApplicationId();
        int serverId = GgeeSdk.getInstance().getServerId();
        String appIdentifier = null;

        // The crash-report id depends on the app id, and for "108" also on the server id. With no
        // match, crash reporting is not registered. The ids are placeholders in the 32-hex-digit
        // form CrashManager accepts; each app puts its own in their place.
        if (appId.equals("58243")) {
            appIdentifier = "00000000000000000000000000000001";
        } else if (appId.equals("108") && serverId == 16) {
            appIdentifier = "00000000000000000000000000000002";
        } else if (appId.equals("108") && serverId == 18) {
            appIdentifier = "00000000000000000000000000000003";
        } else if (appId.equals("20285")) {
            appIdentifier = "00000000000000000000000000000004";
        }

        // For example, app id "108" with server id 17 matches no branch, so CrashManager is not
        // registered on this resume.
        if (appIdentifier != null) {
            // Registration runs on each resume with a new listener, not once per activity.
            CrashManager.register(this, appIdentifier, new CrashManagerListener() {
                @Override
                public boolean shouldAutoUploadCrashes() {
                    // Crashes are uploaded without asking the user first.
                    return true;
                }
            
                @Override
                public String getDescription() {
                    // The report text is latestState followed by CRLF-separated memory lines in
                    // KB, each cut down by integer division; for example a totalMemory of
                    // 8,390,000 bytes shows as 8193. usedMemory is total minus free at the time of
                    // reading, and any exception replaces the whole text with its string form.
                    String description;
                    try {
                        String str = "";
                        str += latestState;
                        Runtime runtime = Runtime.getRuntime();
                        long kb = 1024;
                        str += "\r\ntotalMemory[KB] = " + (int) (runtime.totalMemory() / kb);
                        str += "\r\nfreeMemory[KB] = " + (int) (runtime.freeMemory() / kb);
                        str += "\r\nusedMemory[KB] = "
                                + (int) ((runtime.totalMemory() - runtime.freeMemory()) / kb);
                        str += "\r\nmaxMemory[KB] = " + (int) (runtime.maxMemory() / kb);
                        description = str;
                    } catch (Exception e) {
                        description = e.toString();
                    }
                    return description;
                }
                
                @Override
                public String getUserID() {
                    // An exception from getLocalUserId is returned in its string form, so the
                    // report still carries a user field.
                    String localUserId;
                    try {
                        localUserId = GreePlatform.getLocalUserId();
                    } catch (Exception e) {
                        localUserId = e.toString();
                    }
                    return localUserId;
                }
            });
        }

        GLog.v(TAG, "Resumed!!!");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        GLog.v(TAG, "onNewIntent");
        // Same handling as onCreate, for intents delivered to the activity while it is already
        // running.
        handlePlatformArgs(intent);
        // Check incoming activity intent bundle. If it is an intent from
        // notifications, go to notification board; otherwise do nothing.
        Bundle bundle = intent.getBundleExtra("gree:notification_data");
        if (bundle != null) {
            GLog.v(TAG, "Launching notification board.");
            RelayActivity.redirectToNotificationBoard(this, bundle);
        }
    }

    /**
     * "greeArgs" must be JSON object text. On a parse error, or a '%' not followed by two hex
     * digits, the error is logged and the platform args are left unchanged.
     */
    private void handlePlatformArgs(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras != null) {
            GLog.v(TAG, "extras is found");
            if (extras != null && extras.containsKey("greeArgs")) {
                GLog.v(TAG, "args is found");
                JSONObject args;
                try {
                    args = new JSONObject(extras.getString("greeArgs"));
                    GLog.i(TAG, "Intent GreeArgs(raw):" + args.toString());
                    // The decoded form only goes to the log; setPlatformArgs receives the JSON
                    // object as parsed.
                    GLog.i(TAG, "Intent GreeArgs(decode):" + URLDecoder.decode(args.toString()));
                    GreePlatformPlugin.getInstance().setPlatformArgs(args);
                } catch (JSONException | IllegalArgumentException e) {
                    GLog.e(TAG, "Not exist gree args data.");
                }
            }
        }
    }

    /**
     * Lists the app's requested permissions as text: a "GET_PERMISSIONS" header line, then one
     * permission per line. With no permissions declared, only the header is returned. A failed
     * package lookup appends its exception text after the header, and any other exception replaces
     * the whole result with its string form.
     */
    private String getPermissions() {
        String permissions;
        try {
            StringBuffer buf = new StringBuffer();
            buf.append("GET_PERMISSIONS" + "\n");
            try {
                PackageManager pm = this.getPackageManager();
                PackageInfo pi = pm.getPackageInfo(this.getPackageName(), PackageManager.GET_PERMISSIONS);
                String[] requestedPermissions = pi.requestedPermissions;
                if (requestedPermissions != null) {
                    int count = requestedPermissions.length;
                    for (int i = 0; i < count; i++) {
                        buf.append(requestedPermissions[i]);
                        buf.append("\n");
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                buf.append(e.toString());
            }
            permissions = buf.toString();
        } catch (Exception e) {
            permissions = e.toString();
        }
        return permissions;
    }

    /**
     * Sets the state that later crash descriptions include; the value is not checked, so a null
     * appears as "null" in the report.
     */
    public static void setLatestState(String state) {
        latestState = state;
    }
}
