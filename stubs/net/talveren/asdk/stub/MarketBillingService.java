package net.talveren.asdk.stub;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.IMarketBillingService;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * STAND-IN for Play's market billing service (in-app billing v1), the service bound for
 * "com.android.vending.billing.MarketBillingService.BIND". It sells nothing: it has no orders, or
 * the cancelled ones test code adds; only test code may add a purchased one. It answers
 * CHECK_BILLING_SUPPORTED, GET_PURCHASE_INFORMATION, RESTORE_TRANSACTIONS and
 * CONFIRM_NOTIFICATIONS, and broadcasts to the application what Play would: IN_APP_NOTIFY,
 * RESPONSE_CODE and PURCHASE_STATE_CHANGED (the signature is a SHA-256 digest, not Play's key).
 * Tests bind it for its intent through Robolectric.
 */
public class MarketBillingService extends Service {
    static final int RESULT_OK = 0;
    static final int RESULT_BILLING_UNAVAILABLE = 3;
    static final int RESULT_DEVELOPER_ERROR = 5;

    /** notification id -> order, as Play puts it into the signed data. */
    private final Map<String, JSONObject> mOrders = new LinkedHashMap<String, JSONObject>();
    private final List<String> mConfirmed = new ArrayList<String>();
    private boolean mBillingSupported = true;
    private long mNextRequestId = 1;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private final IMarketBillingService.Stub mBinder = new IMarketBillingService.Stub() {
        @Override
        public Bundle sendBillingRequest(Bundle request) {
            return answer(request);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Test code: an order of the product for packageName, cancelled unless purchased, and Play's
     * IN_APP_NOTIFY for it. Returns the order id.
     */
    public synchronized String notifyOrder(String packageName, String productId, boolean purchased) {
        String orderId = "order-" + UUID.randomUUID();
        String notificationId = "notify-" + UUID.randomUUID();
        try {
            mOrders.put(notificationId, new JSONObject().put("notificationId", notificationId).put("orderId", orderId)
                    .put("packageName", packageName).put("productId", productId)
                    .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", purchased ? 0 : 1));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        broadcast(new Intent("com.android.vending.billing.IN_APP_NOTIFY").setPackage(packageName)
                .putExtra("notification_id", notificationId));
        return orderId;
    }

    /** Test code: whether CHECK_BILLING_SUPPORTED answers RESULT_OK or RESULT_BILLING_UNAVAILABLE. */
    public void setBillingSupported(boolean supported) {
        mBillingSupported = supported;
    }

    /** The notification ids the application confirmed. */
    public synchronized List<String> getConfirmed() {
        return new ArrayList<String>(mConfirmed);
    }

    private synchronized Bundle answer(Bundle request) {
        Bundle response = new Bundle();
        String method = request.getString("BILLING_REQUEST");
        String packageName = request.getString("PACKAGE_NAME");
        if (request.getInt("API_VERSION") != 1 || packageName == null) {
            response.putInt("RESPONSE_CODE", RESULT_DEVELOPER_ERROR);
            return response;
        }
        if ("CHECK_BILLING_SUPPORTED".equals(method)) {
            response.putInt("RESPONSE_CODE", mBillingSupported ? RESULT_OK : RESULT_BILLING_UNAVAILABLE);
            return response;
        }
        List<JSONObject> orders = new ArrayList<JSONObject>();
        if ("GET_PURCHASE_INFORMATION".equals(method) || "CONFIRM_NOTIFICATIONS".equals(method)) {
            String[] ids = request.getStringArray("NOTIFY_IDS");
            for (String id : ids == null ? new String[0] : ids) {
                if (mOrders.containsKey(id)) {
                    orders.add(mOrders.get(id));
                }
            }
        } else if ("RESTORE_TRANSACTIONS".equals(method)) {
            orders.addAll(mOrders.values());
        } else {
            response.putInt("RESPONSE_CODE", RESULT_DEVELOPER_ERROR);
            return response;
        }
        long requestId = mNextRequestId++;
        response.putInt("RESPONSE_CODE", RESULT_OK);
        response.putLong("REQUEST_ID", requestId);
        broadcast(new Intent("com.android.vending.billing.RESPONSE_CODE").setPackage(packageName)
                .putExtra("request_id", requestId).putExtra("response_code", RESULT_OK));
        if ("CONFIRM_NOTIFICATIONS".equals(method)) {
            for (JSONObject order : orders) {
                mConfirmed.add(order.optString("notificationId"));
            }
        } else {
            String signedData = signedData(request.getLong("NONCE"), orders, packageName);
            broadcast(new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED").setPackage(packageName)
                    .putExtra("inapp_signed_data", signedData).putExtra("inapp_signature", sign(signedData)));
        }
        return response;
    }

    private static String signedData(long nonce, List<JSONObject> orders, String packageName) {
        JSONArray list = new JSONArray();
        for (JSONObject order : orders) {
            if (packageName.equals(order.optString("packageName"))) {
                list.put(order);
            }
        }
        try {
            return new JSONObject().put("nonce", nonce).put("orders", list).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String sign(String signedData) {
        try {
            return Base64.encodeToString(MessageDigest.getInstance("SHA-256")
                    .digest(signedData.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sent after the current call returns, as Play's broadcasts follow its answers. */
    private void broadcast(final Intent intent) {
        mHandler.post(new Runnable() {
            public void run() {
                sendBroadcast(intent);
            }
        });
    }
}
