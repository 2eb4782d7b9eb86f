/*
 * Describes a secure GET for one shop item, addressed by its id in the path and sent with
 * platform=android. It rejects any post data and never shows a permission confirmation.
 */
package net.talveren.asdk.core.apinet.payment;

import android.content.Context;

import java.util.TreeMap;

import net.talveren.asdk.api.request.OnApiResponseCallback;
import net.talveren.asdk.core.apinet.InternalRequestMessage;

@SuppressWarnings("PMD.SystemPrintln") public class ShopItemMessage extends
		InternalRequestMessage {

	public ShopItemMessage(Context context, String shopItemId, OnApiResponseCallback callback) {
		super(context, callback);

        mAction = "payment/app/shop/item/" + shopItemId;
        mMethod = "GET";
        mVersion = "v1.0";
        mIsSecure = true;

        // TreeMap keeps query keys in sorted order.
        mQueryParameters = new TreeMap<String, Object>();
        mQueryParameters.put("platform", "android");
	}

	@Override
	public boolean showPermissionConfirmation(OnPermissionConfirmInternalListener listener) {
		/**
		 * There is no API using permission.
		 */
		return false;
	}

	@Override
	protected boolean validatePostData(String data) {
		/**
		 * There is no API using PostData.
		 */
		return false;
	}
}
