/*
 * Requests /people/@me/@self through JsonClient.oauth, reads the reply's entry object into a
 * GreeUser and installs it as the local user. A failure status or a reply that cannot be parsed is
 * only logged, so the local user is left unchanged and the caller is not told.
 */
package net.talveren.asdk.core.auth;

import android.content.Context;

import org.apache.http.HeaderIterator;
import org.json.JSONObject;

import net.talveren.asdk.api.GreePlatform;
import net.talveren.asdk.api.GreeUser;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.request.JsonClient;
import net.talveren.asdk.core.request.OnResponseCallbackInternal;
import net.talveren.asdk.core.util.Url;

/**
 * Loads the signed-in user from the server and makes it GreePlatform's local user.
 */
public class UserInfoUpdater {
    private static final String TAG = UserInfoUpdater.class.getSimpleName();
    private final Context mContext;
    /**
     * False unless sync(true) is called; it is passed straight to the client as its blocking flag.
     */
    private boolean mSync;

    public UserInfoUpdater(Context context) {
        mContext = context;
    }

    /** With sync the user is loaded before request() returns. */
    public UserInfoUpdater sync(boolean sync) {
        mSync = sync;
        // Returning this allows chains such as new UserInfoUpdater(ctx).sync(true).request().
        return this;
    }

    public void request() {
        new JsonClient().oauth(Url.getApiEndpointWithAction("/people/@me/@self"), "GET", null, mSync,
                new OnResponseCallbackInternal<String>() {
                    @Override
                    public void onSuccess(int responseCode, HeaderIterator headers, String response) {
                        try {
                            // A missing entry key or malformed JSON throws here and is caught
                            // below.
                            GreePlatform.setLocalUser(new GreeUser(new JSONObject(response).getJSONObject("entry")));
                        } catch (Exception e) {
                            GLog.printStackTrace(TAG, e);
                        }
                    }

                    @Override
                    public void onFailure(int responseCode, HeaderIterator headers, String response) {
                        // The response code and body are logged for diagnosis; nothing else
                        // happens.
                        GLog.w(TAG, "user info failed: " + responseCode + " " + response);
                    }
                });
    }
}
