/*
 * Describes a secure two-legged GET for one consume record, sending platform=android as a query
 * parameter. It rejects any post data and never shows a permission confirmation.
 */
package net.talveren.asdk.core.apinet.payment;

import android.content.Context;

import java.util.TreeMap;

import net.talveren.asdk.api.request.OnApiResponseCallback;
import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.apinet.InternalRequestMessage;
import net.talveren.asdk.core.auth.IAuthorizer;

@SuppressWarnings("PMD.SystemPrintln") public class ConsumeGetMessage extends
		InternalRequestMessage {

	public ConsumeGetMessage(Context context, String consumeId, OnApiResponseCallback callback) {
		super(context, callback);

        // Unlike the other payment paths, this one embeds the authorizer's OAuth user id rather
        // than me, read once when the message is constructed.
        mAction = "payment/user/" + Injector.getInstance(IAuthorizer.class).getOAuthUserId() + "/app/consume/"
                + consumeId;
        mMethod = "GET";
        mOAuthType = OAUTH_TYPE._2LEGGED;
        mVersion = "v1.0";
        mIsSecure = true;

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
