package net.talveren.asdk.core.auth;

import android.content.Context;

import net.talveren.asdk.api.auth.Authorizer.UpdatedLocalUserListener;

/**
 * Sign-in: keeps the OAuth access token and the signed-in user's id, runs the request-token and
 * access-token steps, logout and upgrade. Bound in Injector.
 */
public interface IAuthorizer {
    boolean hasOAuthAccessToken();

    String getOAuthAccessToken();

    String getOAuthAccessTokenSecret();

    String getOAuthUserId();

    /** Signs in, as a user of at least userGrade (0: any), for the service code (may be null). */
    void authorize(Context context, int userGrade, String serviceCode, AuthorizeListener listener,
            UpdatedLocalUserListener updatedListener);

    /** Logs out, then signs in again; the sign-in's outcome goes to the second and third listeners. */
    void logout(Context context, LogoutListener logoutListener, AuthorizeListener authorizeListener,
            UpdatedLocalUserListener updatedListener);

    /** Logs out; signs in again with no listeners only when reauthorize is set. */
    void directLogout(Context context, LogoutListener listener, boolean reauthorize);

    void upgrade(Context context, int targetGrade, String serviceCode, UpgradeListener listener,
            UpdatedLocalUserListener updatedListener);

    /** Fetches a request token; the listener gets the URL that authorizes it. */
    void retrieveRequestToken(Context context, OnOAuthResponseListener<String> listener);

    /** Exchanges the authorized request token named in the callback scheme for an access token. */
    void retrieveAccessToken(Context context, String scheme, OnOAuthResponseListener<Void> listener);

    void clearRequestTokenParams();

    /** While set, a request token is asked for as a lite user's. */
    void setIsLiteUser(boolean isLiteUser);
}
