package net.talveren.asdk.billing.v1;

import android.os.Bundle;
import android.os.RemoteException;

/**
 * Asks the market whether in-app billing v1 is supported; the answer comes with the call, and
 * the service keeps it (isV1BillingSupported).
 */
class CheckBillingSupported extends V1BillingRequest {

    public CheckBillingSupported(V1BillingService service) {
        // This request does not have a start id: it is not started by the receiver.
        super(service, -1);
    }

    @Override
    protected long run() throws RemoteException {
        Bundle request = makeRequestBundle("CHECK_BILLING_SUPPORTED");
        Bundle response = mService.sendBillingRequest(request);
        int responseCode = response.getInt("RESPONSE_CODE");
        logResponseCode("checkBillingSupported", response);
        mService.setCheckBillingSupportedResult(
                responseCode == V1BillingReceiver.ResponseCode.RESULT_OK.ordinal());
        return BILLING_RESPONSE_INVALID_REQUEST_ID;
    }
}
