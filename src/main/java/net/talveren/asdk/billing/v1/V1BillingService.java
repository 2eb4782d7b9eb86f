/*
 * Android service that talks to the market's version 1 in-app billing API. It binds to the market
 * billing service and keeps the binder in a static field; on connection, V1BillingServiceInvoker
 * runs queued requests through sendBillingRequest. Intents from the market arrive in onStart. A
 * notification id triggers a purchase-information request. A purchase-state change is parsed,
 * checked against locally generated nonces and stored in PurchaseDatabase on a background thread.
 * A response code is routed to the sent request with the matching id.
 */
package net.talveren.asdk.billing.v1;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IMarketBillingService;

import java.security.SecureRandom;
import java.util.HashSet;

import net.talveren.asdk.billing.ProductList;
import net.talveren.asdk.billing.PurchaseDatabase;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.RR;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class V1BillingService extends Service implements ServiceConnection {
    private final static String TAG = "V1BillingService";

    private final static String MARKET_BILLING_SERVICE_ACTION =
            "com.android.vending.billing.MarketBillingService.BIND";

    /**
     * Static, so every instance of the service, including ones given a context through setContext,
     * shares one connection; it is null while unbound and after a disconnect.
     */
    private static IMarketBillingService sMarketService;

    /**
     * Set by whoever ran the billing-supported check; stays false until then.
     */
    private boolean mV1Supported = false;

    public enum PurchaseState {
        PURCHASED, // 0
        CANCELED, // 1
        REFUNDED; // 2

        /**
         * Maps a purchaseState number from signed data to a constant; any index outside 0..2, such
         * as 5 or -1, becomes CANCELED.
         */
        public static PurchaseState valueOf(int index) {
            PurchaseState[] values = values();
            return ((index < 0) || (index >= values.length)) ? CANCELED : values[index];
        }
    }

    public static class Security {
        private final static SecureRandom RANDOM = new SecureRandom();

        /**
         * Process-wide set of nonces this app generated; a purchase-state change is stored only
         * when its nonce appears here.
         */
        private static HashSet<Long> sKnownNonces = new HashSet<Long>();

        public static long generateNonce() {
            long nonce = RANDOM.nextLong();
            sKnownNonces.add(Long.valueOf(nonce));
            return nonce;
        }

        public static void removeNonce(long nonce) {
            sKnownNonces.remove(Long.valueOf(nonce));
        }

        public static boolean isNonceKnown(long nonce) {
            return sKnownNonces.contains(Long.valueOf(nonce));
        }
    }

    /**
     * Lets code construct the service directly and give it a context. ContextWrapper allows a base
     * context to be attached only once, so a second call throws IllegalStateException.
     */
    public void setContext(Context context) {
        attachBaseContext(context);
    }

    public void setCheckBillingSupportedResult(boolean result) {
        mV1Supported = result;
    }

    public boolean isV1BillingSupported() {
        return mV1Supported;
    }

    /**
     * Returning null means no client can bind to this service; it only handles started intents.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        handleCommand(intent, startId);
    }

    @Override
    public void onDestroy() {
        // Drops the market connection before the service goes away; unbind tolerates the case
        // where it was never bound.
        unbind();
        super.onDestroy();
    }

    /**
     * Actions other than the three below are ignored. For RESPONSE_CODE, a missing request id
     * becomes -1 and a missing response code becomes RESULT_ERROR's ordinal.
     */
    private void handleCommand(Intent intent, int startId) {
        if (intent == null) {
            GLog.w(TAG, "null intent received.");
            return;
        }
        String action = intent.getAction();
        GLog.d(TAG, "handleCommand() action: " + action);

        if ("net.talveren.asdk.billing.GET_PURCHASE_INFORMATION".equals(action)) {
            String notifyId = intent.getStringExtra("notification_id");
            V1BillingServiceInvoker.getPurchaseInformation(this, startId, new String[] {
                notifyId
            });
        } else if ("com.android.vending.billing.PURCHASE_STATE_CHANGED".equals(action)) {
            String signedData = intent.getStringExtra("inapp_signed_data");
            String signature = intent.getStringExtra("inapp_signature");
            GLog.d(TAG, "signed data: " + signedData + ", signature: " + signature);
            purchaseStateChanged(startId, signedData, signature);
        } else if ("com.android.vending.billing.RESPONSE_CODE".equals(action)) {
            long requestId = intent.getLongExtra("request_id", -1);
            int responseCodeIndex = intent.getIntExtra("response_code",
                    V1BillingReceiver.ResponseCode.RESULT_ERROR.ordinal());
            V1BillingReceiver.ResponseCode responseCode = V1BillingReceiver.ResponseCode.valueOf(responseCodeIndex);
            checkResponseCode(requestId, responseCode);
        }
    }

    public boolean bindToMarketBillingService() {
        boolean bindResult = false;
        try {
            GLog.d(TAG, "binding to Market billing service");
            // The explicit package limits the bind to the market app's service. A false result or
            // a SecurityException leaves the method returning false.
            bindResult = bindService(new Intent(MARKET_BILLING_SERVICE_ACTION).setPackage("com.android.vending"), this,
                    Context.BIND_AUTO_CREATE);
            if (!bindResult)
                GLog.e(TAG, "Could not bind to service.");
        } catch (SecurityException e) {
            GLog.e(TAG, "Security exception: " + e);
        }
        return bindResult;
    }

    private void purchaseStateChanged(int startId, String signedData, String signature) {
        // Both signed data and signature are required; if either is null, the intent is dropped
        // without logging.
        if ((signedData != null) && (signature != null)) {
            PurchaseStateChanged purchaseState;
            try {
                purchaseState = PurchaseStateChanged.fromJson(signedData);
                if (purchaseState == null) {
                    GLog.d(TAG, "signed data is empty (psc is null).");
                    return;
                }
                if (purchaseState.mOrders.length == 0) {
                    GLog.d(TAG, "signed data is empty (psc's orders are 0).");
                    return;
                }
            } catch (JSONException e) {
                GLog.printStackTrace(TAG, e);
                return;
            }

            // The checks run in order: an unknown nonce is rejected before the format is examined,
            // and only data passing both checks is stored.
            if (!Security.isNonceKnown(purchaseState.mNonce)) {
                GLog.e(TAG, "unknown nonce has received.");
            } else if (!purchaseState.isValidFormat()) {
                GLog.e(TAG, "signed data is invalid format.");
            } else {
                storeOrderInformation(signedData, signature);
            }
        }
    }

    /**
     * Only PURCHASED maps to the sending text; CANCELED and REFUNDED both get the cancelled text.
     */
    private String getOrderState(PurchaseState state) {
        int res;
        if (state == PurchaseState.PURCHASED) {
            res = RR.string("gree_order_state_sending");
        } else {
            res = RR.string("gree_order_state_cancelled");
        }
        return getString(res);
    }

    private void storeOrderInformation(final String signedData, final String signature) {
        new Thread(new Runnable() {
            public void run() {
                // Holding the PurchaseDatabase class lock for the whole insert keeps other code
                // that locks the same class from interleaving its writes with these.
                synchronized (PurchaseDatabase.class) {
                    GLog.d(TAG, "V1 order stored");

                    PurchaseDatabase db = new PurchaseDatabase(V1BillingService.this);

                    // The raw signed data and signature are inserted first so every order row can
                    // be linked to them by jsonId.
                    long jsonId = db.insertJSON(signedData, signature);

                    try {
                        JSONArray jsonArray = new JSONObject(signedData).optJSONArray("orders");
                        int numOfTransactions = jsonArray.length();

                        // Orders are parsed again from the raw JSON with strict getters. A missing
                        // key throws and skips the remaining orders, though rows already inserted
                        // stay and the database is still closed below.
                        for (int i = 0; i < numOfTransactions; i++) {
                            JSONObject json = jsonArray.getJSONObject(i);
                            db.insertOrder(
                                    json.getString("orderId"),
                                    json.getString("productId"),
                                    ProductList.getName(json.getString("productId")),
                                    getOrderState(PurchaseState.valueOf(json
                                            .getInt("purchaseState"))), json
                                            .getLong("purchaseTime"), jsonId);
                        }
                    } catch (JSONException e) {
                        GLog.e(TAG, "json exception: " + e);
                    }

                    db.close();
                }
            }
        }).start();
    }

    private void checkResponseCode(long requestId, V1BillingReceiver.ResponseCode responseCode) {
        GLog.d(TAG, "Check V1 response  code");
        V1BillingRequest request = V1BillingServiceInvoker.getSentRequest(requestId);
        if (request != null) {
            GLog.d(TAG, request.getClass().getSimpleName() + ": " + responseCode);
            request.responseCodeReceived(responseCode);
        }
        // The id is removed even when no request matched, so each response code is handled at most
        // once.
        V1BillingServiceInvoker.removeSentRequest(requestId);
    }

    /**
     * Returns null when not connected to the market service instead of throwing.
     */
    public Bundle sendBillingRequest(Bundle request) throws RemoteException {
        if (sMarketService == null) {
            return null;
        }

        return sMarketService.sendBillingRequest(request);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        GLog.d(TAG, "Billing service connected");
        sMarketService = IMarketBillingService.Stub.asInterface(service);
        // Requests queued while unbound are sent as soon as the binder is available.
        V1BillingServiceInvoker.runPendingRequests(this);
    }

    public boolean isServiceConnected() {
        return sMarketService != null;
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        GLog.w(TAG, "Billing service disconnected");
        sMarketService = null;
    }

    void unbind() {
        try {
            unbindService(this);
        } catch (IllegalArgumentException e) {
            // do nothing because not binding.
        }
    }
}
