package net.talveren.asdk.core.wallet;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import net.talveren.asdk.billing.ReceiptData;
import net.talveren.asdk.billing.v1.UncommittedV1OrderResender;
import net.talveren.asdk.billing.v1.V1BillingService;
import net.talveren.asdk.core.RR;

/**
 * The coin deposit.
 */
public class Deposit {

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
                        V1BillingService service = new V1BillingService();
                        service.setContext(context);
                        new UncommittedV1OrderResender().execute(service,
                                new UncommittedV1OrderResender.V1ResendListener() {
                                    @Override
                                    public void onCompleted() {
                                        listener.onCompleted();
                                    }

                                    @Override
                                    public void onFailed(ReceiptData receipt) {
                                        listener.onFailed();
                                    }

                                    @Override
                                    public void onNotFound() {
                                        listener.onNotFound();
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
