package net.talveren.asdk.billing.v1;

import android.os.Bundle;
import android.os.RemoteException;

import net.talveren.asdk.core.GLog;

/**
 * Asks the market for the orders of the notifications it sent (IN_APP_NOTIFY); they come in a
 * PURCHASE_STATE_CHANGED signed with this request's nonce.
 */
class GetPurchaseInformation extends V1BillingRequest {
    private static final String TAG = GetPurchaseInformation.class.getSimpleName();

    private long mNonce;

    private final String[] mNotifyIds;

    public GetPurchaseInformation(V1BillingService service, int startId, String[] notifyIds) {
        super(service, startId);
        mNotifyIds = notifyIds;
    }

    @Override
    protected long run() throws RemoteException {
        mNonce = V1BillingService.Security.generateNonce();
        Bundle request = makeRequestBundle("GET_PURCHASE_INFORMATION");
        request.putLong("NONCE", mNonce);
        request.putStringArray("NOTIFY_IDS", mNotifyIds);
        Bundle response = mService.sendBillingRequest(request);
        logResponseCode("getPurchaseInformation", response);
        return response.getLong("REQUEST_ID", BILLING_RESPONSE_INVALID_REQUEST_ID);
    }

    @Override
    protected void responseCodeReceived(V1BillingReceiver.ResponseCode responseCode) {
        GLog.d(TAG, "getPurchaseInformation: " + responseCode);
        if (responseCode != V1BillingReceiver.ResponseCode.RESULT_OK) {
            // no orders will come with this nonce
            V1BillingService.Security.removeNonce(mNonce);
        }
    }
}
