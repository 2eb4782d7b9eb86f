/*
 * Shows the account-migration confirmation dialog for Unity and reports its outcome to the calling
 * game object. show posts the dialog work to the Unity activity's UI thread. The dialog's listener
 * then sends a success message with the local user's fields, or a failure message reading "user
 * not found", "Cancel" or "Error". The shared instance keeps only the latest dialog in mDialog.
 */
package net.talveren.asdk.unity;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.HashMap;

import net.talveren.asdk.api.GreePlatform;
import net.talveren.asdk.api.GreeUser;
import net.talveren.asdk.api.auth.migration.MigrationConfirmDialog;
import net.talveren.asdk.core.GLog;

public class MigrateAccountPlugin extends UnityMessageSender {

    private static final String TAG = "MigrateAccountPlugin";
    private static MigrateAccountPlugin plugin = new MigrateAccountPlugin();
    /**
     * Replaced on each show, so only the most recent dialog is referenced.
     */
    private MigrationConfirmDialog mDialog = null;

    public static MigrateAccountPlugin getInstance() {
        return plugin;
    }

    public void show(String gameObjectName, String guid) {
        GLog.v(TAG, "show");
        UnityPlayer.currentActivity.runOnUiThread(
                new MigrationConfirmDialogThread(gameObjectName, guid));
    }

    /**
     * Although it extends Thread, it is only handed to runOnUiThread as a Runnable. run therefore
     * executes on the UI thread, and no new thread is started.
     */
    class MigrationConfirmDialogThread extends Thread {
        private String mGameObjectName = null;
        private String mGuid = null;

        public MigrationConfirmDialogThread(String gameObjectName, String guid) {
            mGameObjectName = gameObjectName;
            mGuid = guid;
        }

        public void run() {
            mDialog = new MigrationConfirmDialog(UnityPlayer.currentActivity);

            // The no-argument Handler binds to the looper of the current thread, which is the UI
            // thread because run executes there.
            Handler handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                    }
                }
            };

            mDialog.setHandler(handler);
            mDialog.show(new MigrationConfirmDialog.MigrateListener() {
                @Override
                public void onSuccess() {
                    GLog.d(TAG, "MigrateListener.onSuccess()");
                    GreeUser user = GreePlatform.getLocalUser();
                    if (user != null) {
                        // If the user is found, send onSuccess message.
                        HashMap<String, Object> map = UserPlugin.toHashMap(user);
                        // The success payload is the user's field map from UserPlugin.toHashMap,
                        // not a string.
                        sendSuccessMessage(mGameObjectName, mGuid, map);
                    }
                    else {
                        // If the user is not found, send onFailure message.
                        sendFailureMessage(mGameObjectName, mGuid, "user not found");
                    }
                 }

                 @Override
                 public void onCancel() {
                     GLog.d(TAG, "MigrateListener.onCancel()");
                     sendFailureMessage(mGameObjectName, mGuid, "Cancel");
                 }

                 @Override
                 public void onError() {
                     Log.d(TAG, "MigrateListener.onError()");
                     sendFailureMessage(mGameObjectName, mGuid, "Error");
                 }
             });
        }
    }
}
