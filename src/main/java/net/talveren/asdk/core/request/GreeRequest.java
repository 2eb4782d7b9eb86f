package net.talveren.asdk.core.request;

/**
 * One request built step by step: new GreeRequest(url, method).oauth(type).sync(false).request(...).
 * Redirects are not followed: a 3xx answer reaches the handler as it is.
 */
public class GreeRequest extends BaseClient {
    private final String mUrl;
    private final int mMethod;
    private Constants.OAUTH_TYPE mOAuthType = Constants.OAUTH_TYPE._3LEGGED;
    private boolean mSync;

    /** method is an index into BaseClient.methods, as MethodHelper.parseString gives. */
    public GreeRequest(String url, int method) {
        mUrl = url;
        mMethod = method;
    }

    public GreeRequest oauth(Constants.OAUTH_TYPE type) {
        mOAuthType = type;
        return this;
    }

    public GreeRequest sync(boolean sync) {
        mSync = sync;
        return this;
    }

    public void request(final StringConverter converter, final OnResponseCallbackInternal<String> handler) {
        request(mUrl, methods[mMethod], null, null, mOAuthType.signing, mSync, new OnResponseCallbackInternal<String>() {
            @Override
            public void onSuccess(int responseCode, org.apache.http.HeaderIterator headers, String response) {
                handler.onSuccess(responseCode, headers, converter.convert(response));
            }

            @Override
            public void onFailure(int responseCode, org.apache.http.HeaderIterator headers, String response) {
                handler.onFailure(responseCode, headers, response);
            }
        });
    }

    @Override
    protected GreeHttpClient newHttpClient() {
        return new GreeHttpClient(false);
    }
}
