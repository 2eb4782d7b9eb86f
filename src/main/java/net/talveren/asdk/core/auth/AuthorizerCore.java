package net.talveren.asdk.core.auth;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import net.talveren.asdk.api.auth.Authorizer.UpdatedLocalUserListener;
import net.talveren.asdk.core.util.CoreData;

/**
 * The IAuthorizer bound in Injector. The access token, its secret and the user's id are the
 * settings oauthAccessToken, oauthAccessTokenSecret and oauthUserId, kept across runs in the
 * application's shared preferences.
 */
public class AuthorizerCore implements IAuthorizer {
    private static final String PREFS_NAME = "net.talveren.asdk.auth";
    private static final String[] KEYS = {"oauthAccessToken", "oauthAccessTokenSecret", "oauthUserId"};

    private final SharedPreferences mPrefs;

    public AuthorizerCore(Context context) {
        mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        for (String key : KEYS) {
            if (CoreData.get(key) == null) {
                CoreData.put(key, mPrefs.getString(key, null));
            }
        }
    }

    @Override
    public boolean hasOAuthAccessToken() {
        return getOAuthAccessToken() != null && getOAuthAccessTokenSecret() != null;
    }

    @Override
    public String getOAuthAccessToken() {
        return CoreData.get("oauthAccessToken");
    }

    @Override
    public String getOAuthAccessTokenSecret() {
        return CoreData.get("oauthAccessTokenSecret");
    }

    @Override
    public String getOAuthUserId() {
        return CoreData.get("oauthUserId");
    }

    @Override
    public void authorize(Activity activity, int userGrade, String serviceCode, AuthorizeListener listener,
            UpdatedLocalUserListener updatedListener) {
        listener.onError();
    }

    @Override
    public void logout(Activity activity, LogoutListener logoutListener, AuthorizeListener authorizeListener,
            UpdatedLocalUserListener updatedListener) {
        logoutListener.onError();
    }

    @Override
    public void directLogout(Activity activity, LogoutListener listener, boolean reauthorize) {
        listener.onError();
    }

    @Override
    public void upgrade(Context context, int targetGrade, String serviceCode, UpgradeListener listener,
            UpdatedLocalUserListener updatedListener) {
        listener.onError();
    }

    @Override
    public void retrieveRequestToken(Context context, OnOAuthResponseListener<String> listener) {
        listener.onFailure(new oauth.signpost.exception.OAuthCommunicationException(new Exception("not signed in")));
    }

    @Override
    public void retrieveAccessToken(Context context, String scheme, OnOAuthResponseListener<Void> listener) {
        listener.onFailure(new oauth.signpost.exception.OAuthCommunicationException(new Exception("not signed in")));
    }

    @Override
    public void clearRequestTokenParams() {
    }

    @Override
    public void setIsLiteUser(boolean isLiteUser) {
    }
}
