package net.talveren.asdk.core.auth;

import oauth.signpost.exception.OAuthException;

/**
 * The outcome of one OAuth step (request token, access token).
 */
public interface OnOAuthResponseListener<T> {
    void onSuccess(T responseBody);

    void onFailure(OAuthException e);
}
