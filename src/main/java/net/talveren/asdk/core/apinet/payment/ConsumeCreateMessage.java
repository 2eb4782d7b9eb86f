/*
 * Describes a secure POST that creates a consume, with key constants for callers building its JSON
 * body. Validation accepts a body holding either a payment_items or a shop_items array, checking
 * payment_items first, and this request never shows a permission confirmation.
 */
package net.talveren.asdk.core.apinet.payment;

import android.content.Context;

import net.talveren.asdk.api.request.OnApiResponseCallback;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.apinet.InternalRequestMessage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("PMD.SystemPrintln") public class ConsumeCreateMessage extends
		InternalRequestMessage {
    private static final String TAG = ConsumeCreateMessage.class.getSimpleName();

	public ConsumeCreateMessage(Context context, OnApiResponseCallback callback) {
		super(context, callback);

		mAction = "payment/user/me/app/consume/:create";
		mMethod = "POST";
		mVersion = "v1.0";
		mIsSecure = true;
	}

	///////////////
	// post data //
	///////////////

    public static final String INPUT_KEY_CONSUME_TYPE = "consume_type";
    /**
     * Value paired with INPUT_KEY_CONSUME_TYPE; validation does not check either the key or this
     * value.
     */
    public static final String INPUT_VALUE_CONSUME_TYPE = "1st";
    public static final String INPUT_KEY_PAYMENT_ITEMS = "payment_items";
    public static final String INPUT_KEY_SHOP_ITEMS = "shop_items";

	///////////////////
	// private logic //
	///////////////////

	@Override
	public boolean showPermissionConfirmation(OnPermissionConfirmInternalListener listener) {
		/**
		 * There is no API using permission.
		 */
		return false;
	}

	@Override
	protected boolean validatePostData(String data) {
		boolean result = false;
        try {
	        JSONObject jobject = new JSONObject(data);

			// If payment_items exists but is not an array, getJSONArray throws and the result
			// stays false, even when a valid shop_items array is also present.
			if (jobject.has(INPUT_KEY_PAYMENT_ITEMS)) {
				JSONArray jitem = jobject.getJSONArray(INPUT_KEY_PAYMENT_ITEMS);
				if (jitem != null) {
					result = true;
				}
			} else if (jobject.has(INPUT_KEY_SHOP_ITEMS)) {
				JSONArray jitem = jobject.getJSONArray(INPUT_KEY_SHOP_ITEMS);
				if (jitem != null) {
					result = true;
				}
			}
		} catch (JSONException e) {
            GLog.printStackTrace(TAG, e);
		}
		return result;
	}
}
