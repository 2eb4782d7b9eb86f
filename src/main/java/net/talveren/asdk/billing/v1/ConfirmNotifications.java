/*
 * Builds the CONFIRM_NOTIFICATIONS request for a parsed purchase-state change. run collects the
 * notification id of every order into NOTIFY_IDS, sends the bundle through the service, logs the
 * response code and returns the request id the market assigned.
 */
package net.talveren.asdk.billing.v1;

import android.os.Bundle;
import android.os.RemoteException;

import java.util.ArrayList;

class ConfirmNotifications extends V1BillingRequest {

    PurchaseStateChanged mPurchaseState;

    String mResponse;

    public ConfirmNotifications(V1BillingService service, int startId, PurchaseStateChanged purchaseState, String response) {
        super(service, startId);
        mPurchaseState = purchaseState;
        mResponse = response;
    }

    @Override
    protected long run() throws RemoteException {
        Bundle request = makeRequestBundle("CONFIRM_NOTIFICATIONS");
        request.putStringArray("NOTIFY_IDS", getNotifyIds());
        Bundle response = mService.sendBillingRequest(request);
        logResponseCode("confirmNotifications", response);
        // Falls back to BILLING_RESPONSE_INVALID_REQUEST_ID when the response bundle has no
        // REQUEST_ID.
        return response.getLong("REQUEST_ID", BILLING_RESPONSE_INVALID_REQUEST_ID);
    }

    private String[] getNotifyIds() {
        ArrayList<String> notifyIds = new ArrayList<String>();
        for (PurchaseStateChanged.Order order : mPurchaseState.mOrders) {
            notifyIds.add(order.mNotificationId);
        }
        return notifyIds.toArray(new String[notifyIds.size()]);
    }

}
