/*
 * Describes the POST that updates the user's permission settings at a fixed action path. Post data
 * passes only when it is non-empty, parses as a JSON object and contains the permission key, each
 * failure being logged. It never shows a permission confirmation and its finish does nothing.
 */
package net.talveren.asdk.core.apinet.permission;

import android.content.Context;
import android.text.TextUtils;

import net.talveren.asdk.api.request.OnApiResponseCallback;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.apinet.InternalRequestMessage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * request for updating the permission settings
 */
@SuppressWarnings("PMD.SystemPrintln") public class PermissionUpdateMessage extends
		InternalRequestMessage {
    private static final String TAG = PermissionUpdateMessage.class.getSimpleName();
	public final static String USER_ME_PERMISSION_UPDATE = "user/me/permission/:update";

	public PermissionUpdateMessage(Context context, OnApiResponseCallback callback) {
		super(context, callback);

        mAction = USER_ME_PERMISSION_UPDATE;
        mMethod = "POST";
        mVersion = "v1.0";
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
		boolean result = false;
		// TextUtils.isEmpty treats both null and the empty string as empty.
		if (TextUtils.isEmpty(data)) {
            GLog.e(TAG, "post data is empty");
		} else {
			JSONObject jobject = null;
			try {
				 jobject = new JSONObject(data);
			} catch (JSONException e) {
                GLog.printStackTrace(TAG, e);
                GLog.e(TAG, "post data is wrong format");
				// A parse failure returns false at once, before the key check.
				return result;
			}

			// Only the key's presence is checked, not its value's shape, so any body built by
			// PermissionApiPostData passes.
			if (!jobject.has(PermissionConst.Permission.KEY_PERMISSION)) {
                GLog.e(TAG, "permission is not inclued");
			} else {
				result = true;
			}
		}
		return result;
	}

	@Override
	public void finish() {
		/**
		 * There no need to finish when permission message.
		 */
	}
}
