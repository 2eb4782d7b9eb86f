/*
 * Replays receipts that the purchase database still lists as uncompleted. execute loads the list
 * once, then resend takes receipts from its head one at a time. Each receipt is committed through
 * V1Commit and, on success, its notifications are confirmed before resend recurses for the next
 * receipt. The chain ends in one listener call: onNotFound, onCompleted once the list is empty, or
 * onFailed for the receipt that failed, which leaves the rest untried.
 */
package net.talveren.asdk.billing.v1;

import android.content.Context;

import java.util.List;

import net.talveren.asdk.billing.PurchaseDatabase;
import net.talveren.asdk.billing.ReceiptData;

import org.apache.http.HeaderIterator;

/**
 * Resends a v1 order, which are not committed.
 *
 */
public class UncommittedV1OrderResender {

    /**
     * Shared between the recursive resend calls; each step removes its receipt, so the list
     * shrinks toward the completion case.
     */
    private List<ReceiptData> mReceiptList;

    public interface V1ResendListener {
        void onCompleted();

        void onFailed(ReceiptData receipt);

        void onNotFound();
    }

    public void execute(final V1BillingService service, final V1ResendListener listener) {

        PurchaseDatabase db = new PurchaseDatabase(service);
        mReceiptList = db.getUncompletedReceipt();
        // The database is closed before any network request starts, so it is not held open across
        // callbacks.
        db.close();

        if (mReceiptList == null) {
            listener.onNotFound();
        } else {
            resend(service, listener);
        }
    }

    private void resend(final V1BillingService service, final V1ResendListener listener) {

        // An empty list, whether it was loaded empty or drained by earlier successes, ends the
        // chain with onCompleted.
        if ((mReceiptList != null) && (mReceiptList.size() == 0)) {
            complete(service, listener);
            return;
        }

        final ReceiptData receipt = mReceiptList.remove(0);

        new V1Commit(service).request(receipt.getJson(), receipt.getSignature(),
                new V1Commit.V1CommitListener() {

                    @Override
                    public void onSuccess(PurchaseStateChanged purchaseState, int serverStatus,
                            String response) {

                        // A server status of -3 counts as a failure for this receipt and stops the
                        // chain. Any other status is confirmed with startId 0, and then the next
                        // receipt is sent.
                        if (serverStatus == -3) {
                            if (listener != null) {
                                listener.onFailed(receipt);
                            }
                        } else {
                            V1BillingServiceInvoker.confirmNotifications(service, 0,
                                    purchaseState, response);
                            resend(service, listener);
                        }
                    }

                    @Override
                    public void onFailure(int code, HeaderIterator headers, String response) {
                        if (listener != null) {
                            listener.onFailed(receipt);
                        }
                    }

                });
    }

    private void complete(Context context, V1ResendListener listener) {
        if (listener != null) {
            listener.onCompleted();
        }
    }
}
