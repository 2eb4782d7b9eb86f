package net.talveren.asdk.core.auth;

import android.net.Uri;

import net.talveren.asdk.core.util.DeviceInfo;

/**
 * The key that tells the sign-in server which install a request comes from: the device's uuid,
 * sent as the query parameter "context".
 */
public class AuthorizeContext {
    public static String getUserKey() {
        return DeviceInfo.getUuid();
    }

    /** The url with context=userKey added, unless the key is null or the url carries one already. */
    public static String appendQueryParameter(String url, String userKey) {
        if (userKey == null || Uri.parse(url).getQueryParameter("context") != null) {
            return url;
        }
        return url + (url.contains("?") ? "&" : "?") + "context=" + Uri.encode(userKey);
    }
}
