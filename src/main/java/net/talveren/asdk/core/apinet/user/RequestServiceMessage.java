package net.talveren.asdk.core.apinet.user;

import android.content.Context;

import net.talveren.asdk.api.request.OnApiResponseCallback;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.apinet.InternalRequestMessage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * POST that sends a request (title, body, list_type, to_user_ids) to other users, with the post
 * data ApiPostData.newRequestPostData makes. It needs the user's "request" permission: when the
 * reply asks for it, the default confirmation of InternalRequestMessage is shown and OK sends the
 * request again.
 */
@SuppressWarnings("PMD.SystemPrintln") public class RequestServiceMessage extends
		InternalRequestMessage {
    private static final String TAG = RequestServiceMessage.class.getSimpleName();

	public RequestServiceMessage(Context context, OnApiResponseCallback callback) {
		super(context, callback);

        mAction = "user/me/request/:create";
        mMethod = "POST";
        mVersion = "v1.0";
	}

	//////////////////////
	// for request body //
	//////////////////////

    public static final String INPUT_KEY_TITLE = "title";
    public static final String INPUT_KEY_BODY = "body";

	///////////////////
	// private logic //
	///////////////////

	@Override
	protected boolean validatePostData(String data) {
		boolean result = false;
        try {
	        JSONObject jobject = new JSONObject(data);

			// A request needs its title and body; list_type and to_user_ids are optional.
			if (jobject.has(INPUT_KEY_TITLE) && jobject.has(INPUT_KEY_BODY)) {
				  result = true;
			}
		} catch (JSONException e) {
            GLog.printStackTrace(TAG, e);
		}
		return result;
	}
}
