/*
 * Shows the migration demand dialog on the Unity activity's UI thread. It relays the dialog's open
 * and close events to the calling game object as opened and closed messages, each tagged with the
 * caller's guid. No success or failure result is sent.
 */
package net.talveren.asdk.unity;

import android.os.Handler;
import android.os.Message;

import com.unity3d.player.UnityPlayer;

import net.talveren.asdk.api.auth.migration.MigrationDemandDialog;
import net.talveren.asdk.core.GLog;

public class MigrationSetupPlugin extends UnityMessageSender {

    private static final String TAG = "MigrateAccountPlugin";
    private static MigrationSetupPlugin plugin = new MigrationSetupPlugin();
    private MigrationDemandDialog mDialog = null;

    public static MigrationSetupPlugin getInstance() {
        return plugin;
    }

    public void show(String gameObjectName, String guid) {
        GLog.v(TAG, "show");
        UnityPlayer.currentActivity.runOnUiThread(
                new MigrationDemandDialogThread(gameObjectName, guid));
    }

    /**
     * Passed to runOnUiThread as a Runnable, so run executes on the UI thread and no thread is
     * started.
     */
    class MigrationDemandDialogThread extends Thread {
        private String mGameObjectName = null;
        private String mGuid = null;

        public MigrationDemandDialogThread(String gameObjectName, String guid) {
            mGameObjectName = gameObjectName;
            mGuid = guid;
        }

        public void run() {
            mDialog = new MigrationDemandDialog(UnityPlayer.currentActivity);

            // Created inside run, so it uses the UI thread's looper. Message codes other than
            // OPENED and CLOSED are ignored, and both messages carry a null payload.
            Handler handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        /* Event when dialog is opened */
                        case MigrationDemandDialog.OPENED:
                            sendOpenedMessage(mGameObjectName, mGuid, null);
                            break;
                        /* Event when dialog is closed */
                        case MigrationDemandDialog.CLOSED:
                            sendClosedMessage(mGameObjectName, mGuid, null);
                            break;
                    }
                }
            };

            /* Set handler to dialog */
            mDialog.setHandler(handler);

            /* Show MigrationDemandDialog */
            mDialog.show();
        }
    }
}
