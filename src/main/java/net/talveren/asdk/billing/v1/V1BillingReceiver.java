/*
 * Each accepted broadcast is turned into an intent for V1BillingService. A notification id is
 * passed on under the service's own action; state changes and response codes keep their action and
 * all their extras. Any other action is logged and dropped.
 */
package net.talveren.asdk.billing.v1;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.talveren.asdk.core.GLog;

/**
 * Receives the market's broadcasts (IN_APP_NOTIFY, RESPONSE_CODE, PURCHASE_STATE_CHANGED) and
 * hands each to V1BillingService; a notification becomes a request for its purchase information.
 */
public class V1BillingReceiver extends BroadcastReceiver {
    private static final String TAG = V1BillingReceiver.class.getSimpleName();

    /** The market's response codes, by their number. */
    public enum ResponseCode {
        RESULT_OK, // 0
        RESULT_USER_CANCELED, // 1
        RESULT_SERVICE_UNAVAILABLE, // 2
        RESULT_BILLING_UNAVAILABLE, // 3
        RESULT_ITEM_UNAVAILABLE, // 4
        RESULT_DEVELOPER_ERROR, // 5
        RESULT_ERROR; // 6

        /**
         * Maps a number to a constant by its position, so the constants' order must match the
         * market's numbers. A negative or out-of-range number, such as 9, gives RESULT_ERROR.
         */
        public static ResponseCode valueOf(int index) {
            ResponseCode[] values = values();
            return ((index < 0) || (index >= values.length)) ? RESULT_ERROR : values[index];
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        GLog.d(TAG, "received " + action);
        Intent service = new Intent(context, V1BillingService.class);
        if ("com.android.vending.billing.IN_APP_NOTIFY".equals(action)) {
            service.setAction("net.talveren.asdk.billing.GET_PURCHASE_INFORMATION");
            service.putExtra("notification_id", intent.getStringExtra("notification_id"));
        } else if ("com.android.vending.billing.PURCHASE_STATE_CHANGED".equals(action)
                || "com.android.vending.billing.RESPONSE_CODE".equals(action)) {
            service.setAction(action);
            service.putExtras(intent);
        } else {
            GLog.w(TAG, "unexpected action: " + action);
            return;
        }
        // Reached only for the three known actions; the service is started once per broadcast.
        context.startService(service);
    }
}
