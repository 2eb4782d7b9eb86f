package net.talveren.asdk.core.apinet.permission;

import android.content.Context;
import android.text.TextUtils;

import net.talveren.asdk.api.request.OnApiResponseCallback;
import net.talveren.asdk.core.apinet.InternalRequestMessage;

/**
 * request for getting the permission of a scope
 */
public class PermissionMessage extends InternalRequestMessage {
	public final static String USER_ME_PERMISSION = "user/me/permission";

	public PermissionMessage(Context context, OnApiResponseCallback callback) {
		super(context, callback);

        mMethod = "GET";
        mVersion = "v1.0";
	}

	/**
	 * Sets the action only for a non-empty scope found in Scope.LIST. For example, "stream" gives
	 * "user/me/permission/stream"; any other value leaves the action as it was.
	 */
	public void setScope(String scope) {
		if (!TextUtils.isEmpty(scope)) {
			for (String listedScope : PermissionConst.Scope.LIST) {
				if (listedScope.equals(scope)) {
                    mAction = USER_ME_PERMISSION + "/" + scope;
				}
			}
		}
	}

	@Override
	public boolean showPermissionConfirmation(OnPermissionConfirmInternalListener listener) {
		/**
		 * There is no API using permission.
		 */
		return false;
	}

	/**
	 * Always true, so any post data passes.
	 */
	@Override
	protected boolean validatePostData(String data) {
		/**
		 * There is no API using PostData.
		 */
		return true;
	}

	@Override
	public void finish() {
		/**
		 * There no need to finish when permission message.
		 */
	}
}
