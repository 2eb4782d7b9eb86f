/*
 * Wraps BaseClient.request for calls whose body, if any, is JSON text. Each public method only
 * picks a signing mode and turns the body string into an entity, then passes the URL, method,
 * headers, sync flag and callback straight through, so the overloads differ only in signing and
 * body.
 */
package net.talveren.asdk.core.request;

import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;

/**
 * Requests with JSON text bodies: oauth signs 3-legged (2-legged while nobody is signed in),
 * oauth2 signs 2-legged, http does not sign.
 */
public class JsonClient extends BaseClient {
    /**
     * A null body gives a null entity, so the overloads without a body and a call with a null body
     * send the same request. Any other text is sent with ContentType.APPLICATION_JSON, which is
     * application/json with a UTF-8 charset.
     */
    private static HttpEntity json(String body) {
        return body == null ? null : new StringEntity(body, ContentType.APPLICATION_JSON);
    }

    public void oauth(String url, String method, Map<String, String> headers, boolean sync,
            OnResponseCallbackInternal<String> callback) {
        request(url, method, headers, null, SIGN_USER, sync, callback);
    }

    public void oauth(String url, String method, Map<String, String> headers, String body,
            boolean sync, OnResponseCallbackInternal<String> callback) {
        request(url, method, headers, json(body), SIGN_USER, sync, callback);
    }

    public void oauth2(String url, String method, Map<String, String> headers, boolean sync,
            OnResponseCallbackInternal<String> callback) {
        request(url, method, headers, null, SIGN_CONSUMER, sync, callback);
    }

    public void oauth2(String url, String method, Map<String, String> headers, String body,
            boolean sync, OnResponseCallbackInternal<String> callback) {
        request(url, method, headers, json(body), SIGN_CONSUMER, sync, callback);
    }

    /**
     * http has no overload that takes a body, so its request always carries a null entity.
     */
    public void http(String url, String method, Map<String, String> headers, boolean sync,
            OnResponseCallbackInternal<String> callback) {
        request(url, method, headers, null, SIGN_NONE, sync, callback);
    }
}
