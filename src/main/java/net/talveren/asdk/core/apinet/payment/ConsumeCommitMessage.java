/*
 * Describes a secure POST that commits a consume identified by a resource id, using the shared
 * request message base. Post data is accepted only when it parses as a JSON object containing a
 * callback_url key, and this request never shows a permission confirmation.
 */
package net.talveren.asdk.core.apinet.payment;

import android.content.Context;

import net.talveren.asdk.api.request.OnApiResponseCallback;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.apinet.InternalRequestMessage;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("PMD.SystemPrintln") public class ConsumeCommitMessage extends
		InternalRequestMessage {
    private static final String TAG = ConsumeCommitMessage.class.getSimpleName();

	public ConsumeCommitMessage(Context context, String resourceId,
				OnApiResponseCallback callback) {
		super(context, callback);

        // The id goes into the path unchanged, e.g. abc gives
        // payment/user/me/app/consume/abc/:commit.
        mAction = "payment/user/me/app/consume/" + resourceId + "/:commit";
        mMethod = "POST";
        mVersion = "v1.0";
        mIsSecure = true;
	}

	//////////////////////
	// for request body //
	//////////////////////

    public static final String INPUT_KEY_CALLBACK_URL = "callback_url";


	///////////////////
	// private logic //
	///////////////////

	@Override
	protected boolean validatePostData(String data) {
		boolean result = false;
        try {
	        JSONObject jobject = new JSONObject(data);

			// Only the key's presence is checked, so any value, even JSON null, passes;
			// unparseable data is logged and yields false.
			if (jobject.has(INPUT_KEY_CALLBACK_URL)) {
				  result = true;
			}
		} catch (JSONException e) {
            GLog.printStackTrace(TAG, e);
		}
		return result;
	}

	@Override
	public boolean showPermissionConfirmation(OnPermissionConfirmInternalListener listener) {
		/**
		 * There is no API using permission.
		 */
		return false;
	}
}
