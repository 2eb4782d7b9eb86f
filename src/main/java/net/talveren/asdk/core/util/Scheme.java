package net.talveren.asdk.core.util;

import net.talveren.asdk.core.Core;

/**
 * The application's callback schemes of the sign-in flow: the setting callbackScheme, or
 * "greeapp" plus the application id, followed by the step's path.
 */
public class Scheme {
    private static String get(String path) {
        return CoreData.get("callbackScheme", "greeapp" + Core.getAppId()) + "://" + path;
    }

    /** Has no query, so callers append one with "?". */
    public static String getStartAuthorizationScheme() {
        return get("start/request");
    }

    public static String getAccessTokenScheme() {
        return get("start/get-accesstoken");
    }

    public static String getChooseAccount() {
        return get("choose-account");
    }

    public static String getSsoRequireScheme() {
        return get("sso-require");
    }
}
