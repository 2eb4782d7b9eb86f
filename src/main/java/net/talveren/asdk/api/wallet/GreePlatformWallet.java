/*
 * Adds the wallet module to the injector, then queues work on a thread run by Core that logs and
 * dispatches an event through the injected TaskEventDispatcher.
 */
package net.talveren.asdk.api.wallet;

import android.content.Context;

import net.talveren.asdk.core.Core;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.TaskEventDispatcher;
import net.talveren.asdk.core.wallet.WalletModule;

public class GreePlatformWallet {
    private static final String TAG = GreePlatformWallet.class.getSimpleName();

    public void initialize(Context context) {
        // Registration happens synchronously, before the runnable is queued. The event therefore
        // fires only after the wallet module has already been added.
        Injector.addModules(new WalletModule());
        Core.runOnGreePlatformThread(new Runnable() {
            @Override
            public void run() {
                GLog.d(TAG, "wallet module is initialized");
                TaskEventDispatcher dispatcher = Injector.getInstance(TaskEventDispatcher.class);
                // notify listeners that the wallet module has been initialized
                dispatcher.dispatchEvent(0,16,null,null);
            }
        });
    }
}
