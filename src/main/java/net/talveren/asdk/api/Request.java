package net.talveren.asdk.api;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

import net.talveren.asdk.core.request.BaseClient;
import net.talveren.asdk.core.request.OnResponseCallbackInternal;
import net.talveren.asdk.core.storage.CookieStorage;

import org.apache.http.HeaderIterator;
import org.apache.http.HttpEntity;

/**
 * A request of the game's own to any URL, signed with the application's consumer key and the
 * signed-in user's token.
 */
public class Request {
    /**
     * Sends entity (may be null) with the headers (may be null). With mdExtra the SDK's cookies
     * for the URL's host (mdName, mdVersion, ...) go along as the Cookie header.
     */
    public void oauth(String url, String method, HttpEntity entity, Map<String, String> headers,
            boolean mdExtra, final OnResponseCallback<String> callback) {
        if (mdExtra) {
            headers = headers == null ? new HashMap<String, String>() : new HashMap<String, String>(headers);
            headers.put("Cookie", CookieStorage.getCookieFor(Uri.parse(url).getHost()));
        }
        new BaseClient().request(url, method, headers, entity, BaseClient.SIGN_USER, false,
                new OnResponseCallbackInternal<String>() {
                    @Override
                    public void onSuccess(int responseCode, HeaderIterator headers, String response) {
                        callback.onSuccess(responseCode, headers, response);
                    }

                    @Override
                    public void onFailure(int responseCode, HeaderIterator headers, String response) {
                        callback.onFailure(responseCode, headers, response);
                    }
                });
    }
}
