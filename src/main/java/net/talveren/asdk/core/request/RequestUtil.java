package net.talveren.asdk.core.request;

import java.util.Map;

import oauth.signpost.OAuth;

import org.json.JSONObject;

/**
 * Request bodies and query strings from maps of parameters.
 */
public class RequestUtil {
    /** name=value pairs joined with "&", each part percent-encoded. */
    public static String toQueryString(Map<String, Object> params) {
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, Object> param : params.entrySet()) {
            if (query.length() > 0) {
                query.append('&');
            }
            query.append(OAuth.percentEncode(param.getKey())).append('=')
                    .append(OAuth.percentEncode(String.valueOf(param.getValue())));
        }
        return query.toString();
    }

    /** The map as JSON text; nested maps become nested objects. */
    public static String toEntityJson(Map<String, Object> body) {
        return new JSONObject(body).toString();
    }
}
