/*
 * Describes a secure GET that lists the app shop page by page, passing offset and limit as query
 * parameters with platform=android. It rejects any post data and never shows a permission
 * confirmation.
 */
package net.talveren.asdk.core.apinet.payment;

import android.content.Context;

import java.util.TreeMap;

import net.talveren.asdk.api.request.OnApiResponseCallback;
import net.talveren.asdk.core.apinet.InternalRequestMessage;

@SuppressWarnings("PMD.SystemPrintln") public class ShopMessage extends
		InternalRequestMessage {


	public ShopMessage(Context context, int offset, int limit, OnApiResponseCallback callback) {
		super(context, callback);

        mAction = "payment/app/shop";
        mMethod = "GET";
        mVersion = "v1.0";
        mIsSecure = true;

        // TreeMap orders keys as limit, offset, platform; offset and limit are stored as given,
        // with no range check.
        mQueryParameters = new TreeMap<String, Object>();
        mQueryParameters.put("offset", offset);
        mQueryParameters.put("limit", limit);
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
