/*
 * Fetches a uuid from the secure API's generateuuid action with a 2-legged GET and reads
 * entry.uuid from the JSON reply. It stores that uuid under the key "uuid" in a private
 * preferences file and hands it to the caller's callback. getUuid reads the stored value back from
 * the same file.
 */
package net.talveren.asdk.core.util;

import android.content.Context;

import org.apache.http.HeaderIterator;
import org.json.JSONObject;

import net.talveren.asdk.core.Core;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.request.JsonClient;
import net.talveren.asdk.core.request.OnResponseCallbackInternal;

/**
 * The install's uuid, which the server issues once and the sign-in pages are told of; kept across
 * runs in the application's shared preferences.
 */
public class DeviceInfo {
    private static final String TAG = DeviceInfo.class.getSimpleName();
    private static final String PREFS_NAME = "net.talveren.asdk.device";

    public static String getUuid() {
        // Returns null until updateUuid has stored a uuid.
        return Core.getInstance().getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString("uuid", null);
    }

    /** Asks the server for a uuid and keeps it; the callback gets the uuid. */
    public static void updateUuid(final OnResponseCallbackInternal<String> callback) {
        new JsonClient().oauth2(Url.getGreeSecureApiEndpointWithAction("generateuuid"), "GET", null, false,
                new OnResponseCallbackInternal<String>() {
                    @Override
                    public void onSuccess(int responseCode, HeaderIterator headers, String response) {
                        String uuid;
                        try {
                            // Any parse failure, such as a reply that is not JSON or lacks
                            // entry.uuid, goes to onFailure with the success status and the raw
                            // body, and nothing is stored.
                            uuid = new JSONObject(response).getJSONObject("entry").getString("uuid");
                        } catch (Exception e) {
                            GLog.printStackTrace(TAG, e);
                            callback.onFailure(responseCode, headers, response);
                            return;
                        }
                        // The uuid is stored with commit before the callback fires, so getUuid
                        // called inside onSuccess already returns the new uuid.
                        Core.getInstance().getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                                .edit().putString("uuid", uuid).commit();
                        callback.onSuccess(responseCode, headers, uuid);
                    }

                    @Override
                    public void onFailure(int responseCode, HeaderIterator headers, String response) {
                        callback.onFailure(responseCode, headers, response);
                    }
                });
    }
}
