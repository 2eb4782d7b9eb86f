package net.talveren.asdk.core.util;

import android.net.Uri;

import net.talveren.asdk.core.Core;

/**
 * The platform's addresses. Each comes from its own setting when one is given, otherwise from the
 * one base setting serverUrl, so that setting alone points all of them at one server.
 */
public class Url {
    private static String get(String key, String path) {
        return CoreData.get(key, CoreData.get("serverUrl") + path);
    }

    public static boolean isSandbox() {
        return "sandbox".equals(CoreData.get("developmentMode"));
    }

    /** The platform's web home; the application id follows it. */
    public static String getPfUrl() {
        return get("pfUrl", "/pf/");
    }

    /** action starts with "/", such as "/push/@me/@outbox". */
    public static String getApiEndpointWithAction(String action) {
        return get("apiEndpoint", "/api/rest") + action;
    }

    public static String getSecureApiEndpointWithAction(String action) {
        return get("secureApiEndpoint", "/api/rest") + action;
    }

    /** action has no leading "/", such as "v1.0/payment/app/shop". */
    public static String getGreeApiEndpointWithAction(String action) {
        return get("greeApiEndpoint", "/api/") + action;
    }

    public static String getGreeSecureApiEndpointWithAction(String action) {
        return get("greeSecureApiEndpoint", "/api/") + action;
    }

    public static String getEnterAsLiteUser() {
        return get("enterAsLiteUserUrl", "/auth/enter_as_lite_user") + "?app_id=" + Core.getAppId();
    }

    /** Carries a query string already, so callers append with "&". */
    public static String getEnterAsLiteUserWithoutUI() {
        return getEnterAsLiteUser() + "&ui=none";
    }

    public static String getLogoutUrl() {
        return get("logoutUrl", "/auth/logout") + "?app_id=" + Core.getAppId();
    }

    public static String getTosForPaymentUrl() {
        return get("tosForPaymentUrl", "/tos/payment");
    }

    public static String getInformationForMinorsUrl() {
        return get("informationForMinorsUrl", "/info/minors");
    }

    public static String getMigrationSettingFormUrl() {
        return get("migrationSettingFormUrl", "/migration/setting");
    }

    /** The page where the user confirms moving an account to this install. */
    public static String getMigrationUrl() {
        return get("migrationUrl", "/migration/account");
    }

    /** The URL the SDK's own cookies are set for. */
    public static String getCookieDomain() {
        return get("cookieDomain", "");
    }

    /** The URL for cookies of another domain, with the scheme of the SDK's cookie URL. */
    public static String getCookieExternalDomain(String domain) {
        return Uri.parse(getCookieDomain()).getScheme() + "://" + domain;
    }
}
