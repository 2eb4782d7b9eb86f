/*
 * Fetches a fresh session id with an OAuth-signed GET to the secure API's "session" action. It
 * reads the id from the JSON reply, stores it as the gssid cookie of the SDK's cookie domain, and
 * hands only the id string to the caller. A body that cannot be parsed is reported through the
 * caller's onFailure with the raw response, the same as a failed request. In both of those cases
 * the cookie is left as it was.
 */
package net.talveren.asdk.core;

import android.content.Context;

import org.apache.http.HeaderIterator;
import org.json.JSONObject;

import net.talveren.asdk.core.request.JsonClient;
import net.talveren.asdk.core.request.OnResponseCallbackInternal;
import net.talveren.asdk.core.storage.CookieStorage;
import net.talveren.asdk.core.util.Url;

/**
 * The signed-in user's web session: its id is the cookie gssid of the SDK's domain.
 */
public class Session {
    private static final String TAG = Session.class.getSimpleName();

    /** Asks the server for a new session id for the signed-in user and sets it as the cookie. */
    public void refreshSessionId(Context context, final OnResponseCallbackInternal<String> callback) {
        new JsonClient().oauth(Url.getGreeSecureApiEndpointWithAction("session"), "GET", null, false,
                new OnResponseCallbackInternal<String>() {
                    @Override
                    public void onSuccess(int responseCode, HeaderIterator headers, String response) {
                        String id;
                        try {
                            // The reply must be a JSON object whose "entry" object holds a string
                            // "gssid"; non-JSON text or a missing key throws here.
                            id = new JSONObject(response).getJSONObject("entry").getString("gssid");
                        } catch (Exception e) {
                            GLog.printStackTrace(TAG, e);
                            callback.onFailure(responseCode, headers, response);
                            return;
                        }
                        // An id of abc is stored as the cookie text "gssid=abc".
                        CookieStorage.setCookie(Url.getCookieDomain(), "gssid=" + id);
                        CookieStorage.sync();
                        // The caller hears of the id only after the cookie has been set and
                        // CookieStorage.sync has been called.
                        callback.onSuccess(responseCode, headers, id);
                    }

                    @Override
                    public void onFailure(int responseCode, HeaderIterator headers, String response) {
                        callback.onFailure(responseCode, headers, response);
                    }
                });
    }
}
