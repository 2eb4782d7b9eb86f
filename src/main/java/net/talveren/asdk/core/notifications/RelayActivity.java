package net.talveren.asdk.core.notifications;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Opens the notification board for a notification's data.
 */
public class RelayActivity extends Activity {
    public static void redirectToNotificationBoard(Activity activity, Bundle bundle) {
        Intent intent = new Intent(activity, RelayActivity.class);
        intent.putExtras(bundle);
        activity.startActivity(intent);
    }
}
