/*
 * Holds the signed purchase-state payload. fromJson reads the nonce and every entry of the
 * "orders" array into Order objects, and isValidFormat checks that each order carries the fields
 * needed to store it. Missing keys become null strings, a nonce of 0 or a purchase state of 0.
 */
package net.talveren.asdk.billing.v1;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseStateChanged {

    public long mNonce;

    public Order[] mOrders;

    /**
     * True only if every order passes; the loop stops at the first invalid order, and an empty
     * order array counts as valid.
     */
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
        JSONObject order;
        // A missing nonce becomes 0, which is then looked up among the known nonces like any other
        // value.
        result.mNonce = json.optLong("nonce", 0);
        JSONArray orders = json.optJSONArray("orders");

        result.mOrders = new Order[orders.length()];
        for (int i = 0; i < orders.length(); i++) {
            result.mOrders[i] = new Order();
            order = orders.optJSONObject(i);
            result.mOrders[i].mNotificationId = order.optString("notificationId", null);
            result.mOrders[i].mOrderId = order.optString("orderId", null);
            result.mOrders[i].mPackageName = order.optString("packageName", null);
            result.mOrders[i].mProductId = order.optString("productId", null);
            result.mOrders[i].mDeveloperPayload = order.optString("developerPayload", null);
            result.mOrders[i].mPurchaseTime = order.optString("purchaseTime", null);
            // An absent purchaseState defaults to 0, the index that PurchaseState.valueOf maps to
            // PURCHASED.
            result.mOrders[i].mPurchaseState = order.optInt("purchaseState", 0);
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

        /**
         * Developer payload and purchase state are not checked, and an empty string counts as
         * missing just like null.
         */
        public boolean isValidFormat() {
            return !TextUtils.isEmpty(mNotificationId) && !TextUtils.isEmpty(mOrderId)
                    && !TextUtils.isEmpty(mPackageName) && !TextUtils.isEmpty(mProductId)
                    && !TextUtils.isEmpty(mPurchaseTime);
        }
    }
}
