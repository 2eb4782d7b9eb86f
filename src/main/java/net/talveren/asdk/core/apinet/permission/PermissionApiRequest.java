/*
 * Wraps a permission request message and submits it through RequestExecuter after checking that
 * action, method and version are set. The two factories build either a get-permission message for
 * one scope or an update message carrying prepared post data.
 */
package net.talveren.asdk.core.apinet.permission;

import android.content.Context;
import android.text.TextUtils;

import net.talveren.asdk.api.request.OnApiResponseCallback;
import net.talveren.asdk.core.apinet.InternalRequestMessage;
import net.talveren.asdk.core.apinet.RequestExecuter;

public class PermissionApiRequest {
    private InternalRequestMessage mRequestMessage;

    private PermissionApiRequest(InternalRequestMessage request) {
        mRequestMessage = request;
    }

    public void execute() throws IllegalStateException {
        // setScope sets the action only for a scope found in PermissionConst.Scope.LIST, so an
        // unlisted or empty scope can end here.
        if (TextUtils.isEmpty(mRequestMessage.getAction())) {
            throw new IllegalStateException("api action is not set");
        }
        if (TextUtils.isEmpty(mRequestMessage.getMethod())) {
            throw new IllegalStateException("api method is not set");
        }
        if (TextUtils.isEmpty(mRequestMessage.getVersion())) {
            throw new IllegalStateException("api version is not set");
        }
        RequestExecuter.execute(mRequestMessage);
    }

    /**
     * Both message types built by the factories override finish to do nothing.
     */
    public void finish() {
        mRequestMessage.finish();
    }


    static public PermissionApiRequest newGetPermission(Context context, String
            scope, OnApiResponseCallback callback) {
        PermissionMessage request = new PermissionMessage(context, callback);
        request.setScope(scope);
        return new PermissionApiRequest(request);
    }

    static public PermissionApiRequest newUpdatePermission(Context context,
        PermissionApiPostData postData, OnApiResponseCallback callback) {
        PermissionUpdateMessage request = new PermissionUpdateMessage(context, callback);
        // postData must be non-null; a null returned by PermissionApiPostData's factories would
        // throw here.
        request.setPostDataInternal(postData.getPostData());
        return new PermissionApiRequest(request);
    }
}
