package net.talveren.asdk.core.wallet;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import net.talveren.asdk.billing.DepositActivity;
import net.talveren.asdk.core.Core;

/**
 * Coin deposits: opens the deposit screen for the signed-in user.
 */
public class Deposit {

    public static void launchDepositPopup(Context context, String appId) {
        launchDepositPopup(context, appId, 0);
    }

    /**
     * Starts the deposit screen with the extras billing.CallerInfo reads: the signed-in user's id,
     * the application id and the coins the purchase needs (0: none named).
     */
    public static void launchDepositPopup(Context context, String appId, long amount) {
        Intent intent = new Intent(context, DepositActivity.class);
        intent.putExtra("user_id", Core.getLocalUserId());
        intent.putExtra("app_id", appId);
        intent.putExtra("consume_coin", amount);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
