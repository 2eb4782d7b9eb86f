package net.talveren.asdk.core.request;

import java.io.IOException;
import java.net.URI;
import java.util.Locale;
import java.util.Map;

import net.talveren.asdk.core.Core;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.auth.IAuthorizer;
import net.talveren.asdk.core.util.CoreData;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

import org.apache.http.HeaderIterator;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.util.EntityUtils;

/**
 * Sends one request, signed or not, and reports its outcome. With sync the request runs on the
 * caller's thread and calls back before returning; otherwise it runs on the platform thread and
 * calls back on the main thread.
 */
public class BaseClient {
    private static final String TAG = BaseClient.class.getSimpleName();
    public static final String[] methods = {"GET", "POST", "PUT", "DELETE"};

    /** Not signed. */
    public static final int SIGN_NONE = 0;
    /** OAuth 1.0 HMAC-SHA1 with the consumer key and secret only (2-legged). */
    public static final int SIGN_CONSUMER = 1;
    /** As SIGN_CONSUMER, plus the signed-in user's access token when there is one (3-legged). */
    public static final int SIGN_USER = 2;

    /**
     * The signed-in user's access token and its secret, or null when nobody is signed in. The one
     * place the client reads them, from the IAuthorizer.
     */
    static String[] getAccessToken() {
        IAuthorizer authorizer = Injector.getInstance(IAuthorizer.class);
        return authorizer == null || !authorizer.hasOAuthAccessToken() ? null
                : new String[] {authorizer.getOAuthAccessToken(), authorizer.getOAuthAccessTokenSecret()};
    }

    /**
     * Sends method (any case) to url with the headers and body given, both may be null. An
     * oauth_body_hash in a caller's "Authorization: OAuth ..." header is kept and signed.
     */
    public void request(String url, String method, Map<String, String> headers, HttpEntity entity,
            int signing, boolean sync, final OnResponseCallbackInternal<String> callback) {
        final String verb = method.toUpperCase(Locale.US);
        final HttpEntityEnclosingRequestBase request = new HttpEntityEnclosingRequestBase() {
            @Override
            public String getMethod() {
                return verb;
            }
        };
        request.setURI(URI.create(url));
        request.setEntity(entity);
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                request.setHeader(header.getKey(), header.getValue());
            }
        }
        final Exception signFailure = sign(request, signing);
        Runnable task = new Runnable() {
            @Override
            public void run() {
                if (signFailure != null) {
                    deliver(false, 0, null, signFailure.toString(), callback);
                    return;
                }
                try (GreeHttpClient client = newHttpClient()) {
                    HttpResponse response = client.execute(request);
                    int code = response.getStatusLine().getStatusCode();
                    String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
                    deliver(code / 100 == 2, code, response.headerIterator(), body, callback);
                } catch (IOException e) {
                    GLog.printStackTrace(TAG, e);
                    deliver(false, 0, null, e.toString(), callback);
                }
            }

            private void deliver(final boolean success, final int code, final HeaderIterator headers,
                    final String body, final OnResponseCallbackInternal<String> callback) {
                if (callback == null) {
                    return;
                }
                Runnable report = new Runnable() {
                    @Override
                    public void run() {
                        if (success) {
                            callback.onSuccess(code, headers, body);
                        } else {
                            callback.onFailure(code, headers, body);
                        }
                    }
                };
                if (sync) {
                    report.run();
                } else {
                    Core.runOnUiThread(report);
                }
            }
        };
        if (sync) {
            task.run();
        } else {
            Core.runOnGreePlatformThread(task);
        }
    }

    /** The connection a request goes through; it follows redirects. */
    protected GreeHttpClient newHttpClient() {
        return new GreeHttpClient();
    }

    private static Exception sign(HttpEntityEnclosingRequestBase request, int signing) {
        if (signing == SIGN_NONE) {
            return null;
        }
        CommonsHttpOAuthConsumer consumer = new CommonsHttpOAuthConsumer(
                CoreData.get("consumerKey"), CoreData.get("consumerSecret"));
        String[] token = signing == SIGN_USER ? getAccessToken() : null;
        if (token != null) {
            consumer.setTokenWithSecret(token[0], token[1]);
        }
        try {
            consumer.sign(request);
            return null;
        } catch (Exception e) {
            GLog.printStackTrace(TAG, e);
            return e;
        }
    }
}
