/*
 * Fetches and parses the current user's status from the SDK's secure API. requestUserStatus builds
 * a GET query from the product, the app version and a timestamp, then sends it through JsonClient
 * with OAuth. The response body goes to fromJson, which copies the optional "entry" object's
 * string fields into a UserStatusEntry. The string getters return null when no entry was parsed,
 * while the numeric getters parse the stored strings. Results and failures reach the caller only
 * through UserStatusListener.
 */
package net.talveren.asdk.billing;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TreeMap;

import net.talveren.asdk.core.Core;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.request.JsonClient;
import net.talveren.asdk.core.request.OnResponseCallbackInternal;
import net.talveren.asdk.core.request.RequestUtil;
import net.talveren.asdk.core.util.Url;

import org.apache.http.HeaderIterator;
import org.json.JSONException;
import org.json.JSONObject;

public class UserStatus {

    private static final String TAG = "UserStatus";

    /**
     * Null when the parsed JSON had no "entry" object; each field inside may also be null when its
     * key was absent.
     */
    public UserStatusEntry mEntry;

    /**
     * Parses the stored string id; a non-numeric value such as "abc" raises NumberFormatException.
     */
    public int getUserId() throws NumberFormatException {
        return Integer.parseInt(mEntry.mUserId);
    }

    public int getUserStatus() throws NumberFormatException {
        return Integer.parseInt(mEntry.mUserStatus);
    }

    public String getTitle() {
        return mEntry == null ? null : mEntry.mTitle;
    }

    public String getMessage() {
        return mEntry == null ? null : mEntry.mMessage;
    }

    public String getCause() {
        return mEntry == null ? null : mEntry.mCause;
    }

    /**
     * Only "entry" is read. An empty object "{}" yields a UserStatus with a null entry rather than
     * an error, while malformed text raises JSONException from the JSONObject constructor.
     */
    static public UserStatus fromJson(String jsonBody) throws JSONException {
        UserStatus result = new UserStatus();

        if (jsonBody == null) {
            throw new JSONException("parameter is null");
        }

        JSONObject json = new JSONObject(jsonBody);
        JSONObject entry;
        entry = json.optJSONObject("entry");
        if (entry != null) {
            result.mEntry = new UserStatusEntry();
            result.mEntry.mUserId = entry.optString("user_id", null);
            result.mEntry.mUserStatus = entry.optString("user_status", null);
            result.mEntry.mTitle = entry.optString("title", null);
            result.mEntry.mMessage = entry.optString("message", null);
            result.mEntry.mCause = entry.optString("cause", null);
        }

        return result;
    }

    static public void requestUserStatus(String productId, final UserStatusListener listener) {
        // The pattern yields a 14-digit timestamp in the device's default time zone, sent as
        // purchaseDate.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);

        // A TreeMap iterates its keys alphabetically, so the parameters come out as appVersion,
        // judgeType, productId, purchaseDate, verifyType whenever the map is walked in order.
        TreeMap<String, Object> param = new TreeMap<String, Object>();
        param.put("purchaseDate", sdf.format(new Date()));
        param.put("productId", productId);
        param.put("appVersion", Core.getAppVersion());
        param.put("verifyType", "P001");
        param.put("judgeType", "J001");

        String url = Url.getSecureApiEndpointWithAction("/userstatus/@me/@self");
        String queryString = RequestUtil.toQueryString(param);
        url = url + "/?" + queryString;
        JsonClient client = new JsonClient();
        client.oauth(url, "GET", null, false, new OnResponseCallbackInternal<String>() {
            @Override
            public void onSuccess(int code, HeaderIterator headers, String response) {
                UserStatus result;
                try {
                    result = UserStatus.fromJson(response);
                } catch (JSONException e) {
                    if (listener != null) {
                        listener.onFailure(code, headers, response);
                    }
                    GLog.printStackTrace(TAG, e);
                    return;
                }
                if (null != listener) {
                    listener.onSuccess(result);
                }
            }

            @Override
            public void onFailure(int code, HeaderIterator headers, String response) {
                if (listener != null) {
                    listener.onFailure(code, headers, response);
                }
            }
        });
    }

    public static class UserStatusEntry {
        String mUserId;
        String mUserStatus;
        String mTitle;
        String mMessage;
        String mCause;
    }

    public interface UserStatusListener {
        void onSuccess(UserStatus result);

        void onFailure(int responseCode, HeaderIterator headers, String response);
    }

}
