package net.talveren.asdk.billing.v1;

import android.os.Bundle;
import android.os.RemoteException;

import net.talveren.asdk.core.GLog;

/**
 * Asks the market for all the application's orders; they come in a PURCHASE_STATE_CHANGED signed
 * with this request's nonce.
 */
class RestoreTransactions extends V1BillingRequest {
    private static final String TAG = RestoreTransactions.class.getSimpleName();

    private long mNonce;

    public RestoreTransactions(V1BillingService service) {
        // This request does not have a start id: it is not started by the receiver.
        super(service, -1);
    }

    @Override
    protected long run() throws RemoteException {
        mNonce = V1BillingService.Security.generateNonce();
        Bundle request = makeRequestBundle("RESTORE_TRANSACTIONS");
        request.putLong("NONCE", mNonce);
        Bundle response = mService.sendBillingRequest(request);
        logResponseCode("restoreTransactions", response);
        return response.getLong("REQUEST_ID", BILLING_RESPONSE_INVALID_REQUEST_ID);
    }

    @Override
    protected void responseCodeReceived(V1BillingReceiver.ResponseCode responseCode) {
        GLog.d(TAG, "restoreTransactions: " + responseCode);
        if (responseCode != V1BillingReceiver.ResponseCode.RESULT_OK) {
            // no orders will come with this nonce
            V1BillingService.Security.removeNonce(mNonce);
        }
    }
}
