package net.talveren.asdk.billing.v1;

import android.os.Bundle;
import android.os.RemoteException;

import net.talveren.asdk.core.GLog;

/**
 * A request to the market billing service. runRequest() sends it at once when the service is
 * bound; otherwise it binds and queues the request, which V1BillingServiceInvoker runs once the
 * service connects. A request the market answers later (by a RESPONSE_CODE broadcast) is kept by
 * its request id until then.
 */
abstract class V1BillingRequest {
    private static final String TAG = V1BillingRequest.class.getSimpleName();

    /** The request id of a request the market does not answer later. */
    static final long BILLING_RESPONSE_INVALID_REQUEST_ID = -1;

    protected final V1BillingService mService;

    private final int mStartId;

    public V1BillingRequest(V1BillingService service, int startId) {
        mService = service;
        mStartId = startId;
    }

    public int getStartId() {
        return mStartId;
    }

    /** Returns false when the market billing service could not be bound. */
    public boolean runRequest() {
        if (runIfConnected()) {
            return true;
        }
        if (mService.bindToMarketBillingService()) {
            V1BillingServiceInvoker.addPendingRequest(this);
            return true;
        }
        return false;
    }

    public boolean runIfConnected() {
        if (mService.isServiceConnected()) {
            try {
                long requestId = run();
                if (requestId >= 0) {
                    V1BillingServiceInvoker.putSentRequest(requestId, this);
                }
                return true;
            } catch (RemoteException e) {
                GLog.w(TAG, "remote billing service crashed: " + e);
                mService.onServiceDisconnected(null);
            }
        }
        return false;
    }

    /** Sends the request; returns its request id, or BILLING_RESPONSE_INVALID_REQUEST_ID. */
    protected abstract long run() throws RemoteException;

    /** The market's RESPONSE_CODE for this request. */
    protected void responseCodeReceived(V1BillingReceiver.ResponseCode responseCode) {
    }

    protected Bundle makeRequestBundle(String method) {
        Bundle request = new Bundle();
        request.putString("BILLING_REQUEST", method);
        request.putInt("API_VERSION", 1);
        request.putString("PACKAGE_NAME", mService.getPackageName());
        return request;
    }

    protected void logResponseCode(String method, Bundle response) {
        V1BillingReceiver.ResponseCode responseCode =
                V1BillingReceiver.ResponseCode.valueOf(response.getInt("RESPONSE_CODE"));
        GLog.d(TAG, method + " received " + responseCode);
    }
}
