package net.talveren.asdk.billing.v1;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseStateChanged {

    public long mNonce;

    public Order[] mOrders;

    public boolean isValidFormat() {
        boolean res = true;
        for (Order order : mOrders) {
            if (!order.isValidFormat()) {
                res = false;
                break;
            }
        }
        return res;
    }

    static public PurchaseStateChanged fromJson(String jsonBody) throws JSONException {
        PurchaseStateChanged result = new PurchaseStateChanged();

        if (jsonBody == null) {
            throw new JSONException("parameter is null");
        }

        JSONObject json = new JSONObject(jsonBody);
        JSONObject j;
        result.mNonce = json.optLong("nonce", 0);
        JSONArray entry = json.optJSONArray("orders");

        result.mOrders = new Order[entry.length()];
        for (int i = 0; i < entry.length(); i++) {
            result.mOrders[i] = new Order();
            j = entry.optJSONObject(i);
            result.mOrders[i].mNotificationId = j.optString("notificationId", null);
            result.mOrders[i].mOrderId = j.optString("orderId", null);
            result.mOrders[i].mPackageName = j.optString("packageName", null);
            result.mOrders[i].mProductId = j.optString("productId", null);
            result.mOrders[i].mDeveloperPayload = j.optString("developerPayload", null);
            result.mOrders[i].mPurchaseTime = j.optString("purchaseTime", null);
            result.mOrders[i].mPurchaseState = j.optInt("purchaseState", 0);
        }
        return result;
    }

    public static class Order {

        public String mNotificationId;

        public String mOrderId;

        public String mPackageName;

        public String mProductId;

        public int mPurchaseState;

        public String mPurchaseTime;

        public String mDeveloperPayload;

        public boolean isValidFormat() {
            return !TextUtils.isEmpty(mNotificationId) && !TextUtils.isEmpty(mOrderId)
                    && !TextUtils.isEmpty(mPackageName) && !TextUtils.isEmpty(mProductId)
                    && !TextUtils.isEmpty(mPurchaseTime);
        }
    }
}
