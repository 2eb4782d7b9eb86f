package net.talveren.asdk.core.storage;

import android.net.Uri;
import android.webkit.CookieManager;

import java.util.HashMap;

import net.talveren.asdk.core.util.Url;

/**
 * The SDK's cookies, kept in the device's CookieManager.
 */
public class CookieStorage {
    /** cookie is "name=value" with optional attributes, as for CookieManager. */
    public static void setCookie(String url, String cookie) {
        CookieManager.getInstance().setCookie(url, cookie);
    }

    /** The cookies for a host, as "a=b; c=d", or null when it has none. */
    public static String getCookieFor(String host) {
        return CookieManager.getInstance().getCookie(Uri.parse(Url.getCookieDomain()).getScheme() + "://" + host);
    }

    /**
     * The cookies of the SDK's domain. Each key is the cookie's name with its "=", so key plus
     * value is the cookie text again.
     */
    public static HashMap<String, String> toHashMap() {
        HashMap<String, String> cookies = new HashMap<String, String>();
        String all = CookieManager.getInstance().getCookie(Url.getCookieDomain());
        if (all != null) {
            for (String cookie : all.split(";")) {
                int equals = cookie.indexOf('=');
                if (equals > 0) {
                    cookies.put(cookie.substring(0, equals + 1).trim(), cookie.substring(equals + 1));
                }
            }
        }
        return cookies;
    }

    /** Writes the cookies to storage. */
    public static void sync() {
        CookieManager.getInstance().flush();
    }
}
