package net.talveren.asdk.core.auth;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.RR;
import net.talveren.asdk.core.request.JsonClient;
import net.talveren.asdk.core.request.OnResponseCallbackInternal;
import net.talveren.asdk.core.util.Url;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthException;

public class OAuthUtil {
    private static final String TAG = OAuthUtil.class.getSimpleName();

    /**
     * Logs a failed OAuth step; when the server could not be reached and context is an activity,
     * tells the user in an alert with the given buttons (each may be null).
     */
    public static void handleException(OAuthException e, Context context, DialogInterface.OnClickListener retry,
            DialogInterface.OnClickListener cancel, DialogInterface.OnCancelListener onCancel) {
        GLog.printStackTrace(TAG, e);
        if (!(e instanceof OAuthCommunicationException) || !(context instanceof Activity)
                || ((Activity) context).isFinishing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setMessage(RR.string("gree_auth_connection_error"))
                .setPositiveButton(RR.string(retry != null ? "gree_auth_retry" : "gree_auth_ok"), retry)
                .setOnCancelListener(onCancel);
        if (cancel != null) {
            builder.setNegativeButton(RR.string("gree_auth_cancel"), cancel);
        }
        builder.show();
    }

    /** The apps that can sign this install on, for the user key: {"entry":[{"package":..}, ..]}. */
    public static void requestAppList(String userKey, OnResponseCallbackInternal<String> callback) {
        new JsonClient().oauth2(AuthorizeContext.appendQueryParameter(
                Url.getGreeSecureApiEndpointWithAction("sso/applist"), userKey), "GET", null, false, callback);
    }
}
