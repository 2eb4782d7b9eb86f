/*
 * Static front for games over the IAuthorizer bound in Injector, which GreePlatform's start binds
 * to an AuthorizerCore. Every method looks the authorizer up again and passes its arguments
 * through, so GreePlatform must be initialized before any call here. The three listener interfaces
 * add nothing to the core ones they extend and only give games names in this package.
 */
package net.talveren.asdk.api.auth;

import android.app.Activity;

import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.auth.IAuthorizer;

/**
 * Sign-in for games: authorize, logout, upgrade, and the signed-in user's OAuth access token.
 */
public class Authorizer {
    public interface AuthorizeListener extends net.talveren.asdk.core.auth.AuthorizeListener {
    }

    public interface LogoutListener extends net.talveren.asdk.core.auth.LogoutListener {
    }

    public interface UpgradeListener extends net.talveren.asdk.core.auth.UpgradeListener {
    }

    /** Told once the signed-in user has been loaded (GreePlatform.getLocalUser answers). */
    public interface UpdatedLocalUserListener {
        void onUpdateLocalUser();
    }

    private static IAuthorizer authorizer() {
        // Looked up on each call, not cached, so it uses whatever binding Injector holds at the
        // time.
        return Injector.getInstance(IAuthorizer.class);
    }

    public static boolean isAuthorized() {
        // True exactly when the authorizer reports that it holds an access token.
        return authorizer().hasOAuthAccessToken();
    }

    public static String getOAuthAccessToken() {
        return authorizer().getOAuthAccessToken();
    }

    public static String getOAuthAccessTokenSecret() {
        return authorizer().getOAuthAccessTokenSecret();
    }

    public static void authorize(Activity activity, AuthorizeListener listener,
            UpdatedLocalUserListener updatedListener) {
        // Same as the four-argument form with userGrade 0.
        authorize(activity, listener, updatedListener, 0);
    }

    public static void authorize(Activity activity, AuthorizeListener listener,
            UpdatedLocalUserListener updatedListener, int userGrade) {
        authorizer().authorize(activity, userGrade, null, listener, updatedListener);
    }

    public static void logout(Activity activity, LogoutListener logoutListener,
            AuthorizeListener authorizeListener, UpdatedLocalUserListener updatedListener) {
        authorizer().logout(activity, logoutListener, authorizeListener, updatedListener);
    }

    public static void directLogout(Activity activity, LogoutListener listener, boolean reauthorize) {
        // The reauthorize flag is passed unchanged to the authorizer.
        authorizer().directLogout(activity, listener, reauthorize);
    }

    public static void upgrade(Activity activity, int targetGrade, UpgradeListener listener,
            UpdatedLocalUserListener updatedListener) {
        authorizer().upgrade(activity, targetGrade, null, listener, updatedListener);
    }
}
