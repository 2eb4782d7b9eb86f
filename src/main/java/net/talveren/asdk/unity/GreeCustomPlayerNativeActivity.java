package net.talveren.asdk.unity;

import android.content.Intent;
import android.os.Bundle;

import com.ggee.GgeeSdk;
import com.unity3d.player.UnityPlayerNativeActivity;

import java.net.URLDecoder;

import net.talveren.asdk.api.GreePlatform;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.notifications.RelayActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Native-activity counterpart of GreeCustomPlayerActivity. It does the same registration, argument
 * and notification handling, without crash reporting, reward setup or the stored application id.
 */
public class GreeCustomPlayerNativeActivity extends UnityPlayerNativeActivity {

    private final static String TAG = "GreeCustomPlayerNativeActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs on the launch intent. Later intents are handled in onNewIntent.
        handlePlatformArgs(getIntent());
        // Check incoming activity intent bundle. If it is an intent from
        // notifications, go to notification board; otherwise do nothing.
        Bundle bundle = getIntent().getBundleExtra("gree:notification_data");
        if (bundle != null) {
            GLog.v(TAG, "Launching notification board.");
            RelayActivity.redirectToNotificationBoard(this, bundle);
        }

        // Paired with unRegisterActivity in onDestroy.
        GreePlatform.registerActivity(this);

        GgeeSdk.getInstance().setCurrentActivity(this);

        GLog.v(TAG, "Created!!!");
    }

    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy, so the platform drops this activity before it is
        // torn down.
        GreePlatform.unRegisterActivity(this);
        GLog.v(TAG, "Destroyed!!!");
        super.onDestroy();
    }

    /**
     * Handles intents delivered to a running instance the same way onCreate handles the launch
     * intent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        GLog.v(TAG, "onNewIntent");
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
     * digits, the error is logged and the platform args are left unchanged. Only the log shows the
     * URL-decoded form.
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
                    GLog.i(TAG, "Intent GreeArgs(decode):" + URLDecoder.decode(args.toString()));
                    GreePlatformPlugin.getInstance().setPlatformArgs(args);
                } catch (JSONException | IllegalArgumentException e) {
                    GLog.e(TAG, "Not exist gree args data.");
                }
            }
        }
    }
}
