package net.talveren.asdk.core.wallet;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.IBinder;

import net.talveren.asdk.billing.DepositActivity;
import net.talveren.asdk.billing.ReceiptData;
import net.talveren.asdk.billing.v1.UncommittedV1OrderResender;
import net.talveren.asdk.billing.v1.V1BillingService;
import net.talveren.asdk.core.Core;
import net.talveren.asdk.core.RR;

/**
 * The coin deposit: opens the deposit screen for the signed-in user, and resends coin orders.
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

    /** The outcome of showResendingOrderDialog. */
    public interface ResendingOrderListener {
        /** No order waits to be sent. */
        void onNotFound();

        /** Every waiting order was sent, and the server took it. */
        void onCompleted();

        /** The user chose not to send. */
        void onCancelled();

        /** An order could not be sent or the server refused it; the rest were not sent. */
        void onFailed();
    }

    /**
     * Asks the user whether to send the coin orders that have not reached the server (the
     * application's own, stored by V1BillingService), and sends them once the user agrees.
     */
    public static void showResendingOrderDialog(final Context context, String appId,
            final ResendingOrderListener listener) {
        new AlertDialog.Builder(context)
                .setTitle(context.getString(RR.string("gree_resending_order_title")))
                .setMessage(context.getString(RR.string("gree_resending_order_message")))
                .setPositiveButton(context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Bound on the context while it sends: unbound (onDestroy) when the resend
                        // is over, or once connected when a request still waits for the market.
                        final boolean[] over = new boolean[1];
                        final V1BillingService service = new V1BillingService() {
                            @Override
                            public void onServiceConnected(ComponentName name, IBinder binder) {
                                super.onServiceConnected(name, binder);
                                if (over[0]) {
                                    onDestroy();
                                }
                            }
                        };
                        service.setContext(context);
                        new UncommittedV1OrderResender().execute(service,
                                new UncommittedV1OrderResender.V1ResendListener() {
                                    @Override
                                    public void onCompleted() {
                                        unbind();
                                        listener.onCompleted();
                                    }

                                    @Override
                                    public void onFailed(ReceiptData receipt) {
                                        unbind();
                                        listener.onFailed();
                                    }

                                    @Override
                                    public void onNotFound() {
                                        unbind();
                                        listener.onNotFound();
                                    }

                                    private void unbind() {
                                        over[0] = true;
                                        if (service.isServiceConnected()) {
                                            service.onDestroy();
                                        }
                                    }
                                });
                    }
                })
                .setNegativeButton(context.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onCancelled();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        listener.onCancelled();
                    }
                })
                .create()
                .show();
    }
}
