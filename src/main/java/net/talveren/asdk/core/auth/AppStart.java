/*
 * Sends one OAuth-signed POST with an empty JSON object body to the secure API's "appstart"
 * action. The outcome is only logged: the reply at debug level, and a failure with its status code
 * at warning level. Nothing is returned, retried or stored.
 */
package net.talveren.asdk.core.auth;

import org.apache.http.HeaderIterator;

import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.request.JsonClient;
import net.talveren.asdk.core.request.OnResponseCallbackInternal;
import net.talveren.asdk.core.util.Url;

/**
 * Tells the server that the signed-in user started the application.
 */
public class AppStart {
    private static final String TAG = AppStart.class.getSimpleName();

    public void request() {
        new JsonClient().oauth(Url.getGreeSecureApiEndpointWithAction("appstart"), "POST", null, "{}", false,
                new OnResponseCallbackInternal<String>() {
                    @Override
                    public void onSuccess(int responseCode, HeaderIterator headers, String response) {
                        GLog.d(TAG, "app start: " + response);
                    }

                    @Override
                    public void onFailure(int responseCode, HeaderIterator headers, String response) {
                        // A failure changes no state, so calling request again simply sends
                        // another notice.
                        GLog.w(TAG, "app start failed: " + responseCode + " " + response);
                    }
                });
    }
}
