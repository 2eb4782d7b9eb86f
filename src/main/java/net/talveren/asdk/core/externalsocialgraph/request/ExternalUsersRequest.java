/*
 * Requests one page of a user's external friends of a given type through a JSON-RPC 2.0 call and
 * hands the parsed friends to a listener. getExternalFriends validates the type, builds the
 * request body and posts it with JsonClient. The anonymous callback parses the reply into
 * Response, which fills one array per service in FriendsArrays. Response.setType then picks the
 * array for the requested type and stamps that type on each element before the listener sees it.
 */
package net.talveren.asdk.core.externalsocialgraph.request;

import java.util.Map;
import java.util.TreeMap;

import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.externalsocialgraph.ExternalFriend;
import net.talveren.asdk.core.externalsocialgraph.Listeners;
import net.talveren.asdk.core.request.BaseClient;
import net.talveren.asdk.core.request.JsonClient;
import net.talveren.asdk.core.request.OnResponseCallbackInternal;
import net.talveren.asdk.core.request.RequestUtil;
import net.talveren.asdk.core.util.Url;

import org.apache.http.HeaderIterator;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExternalUsersRequest {
    private static final String TAG = "ExternalUsersRequest";
    /**
     * Static flag shared by all instances; while false, the response and offset/limit logging in
     * the callback is skipped.
     */
    private static boolean isDebug = false;

    private static final String METHOD_EXTERNAL_FRIENDS = "ExternalSocialgraph.getExternalFriendsInGree";
    private static final String endpoint = "user/me/friends/extended";

    /**
     * Sent as the JSON-RPC id on every call; fromJson never reads the id back, so replies are not
     * matched against it.
     */
    private static final int PROCEDURE_ID = 1;

    /**
     * Returns false only when ExternalFriend.isValidType rejects type, and then nothing is sent.
     * Otherwise it returns true once the request is handed to JsonClient, and the outcome arrives
     * only through listener, which may be null.
     */
    public boolean getExternalFriends(final int type, final int offset, final int limit, final Listeners.ExternalFriendsListener listener) {
        if (!ExternalFriend.isValidType(type)) {
            return false;
        }
        // The body is a JSON-RPC envelope; params carries offset and limit unchanged, plus the
        // service string from typeValueOf.
        Map<String, Object> body = new TreeMap<String, Object>();
        body.put("jsonrpc", "2.0");
        body.put("method", METHOD_EXTERNAL_FRIENDS);
        Map<String, Object> params = new TreeMap<String, Object>();
        params.put("offset", offset);
        params.put("limit", limit);
        params.put("service_type", typeValueOf(type));
        body.put("params", params);
        body.put("id", PROCEDURE_ID);
        new JsonClient().oauth(Url.getGreeSecureApiEndpointWithAction(endpoint), BaseClient.methods[1], null, RequestUtil.toEntityJson(body), false,  new OnResponseCallbackInternal<String>() {
            @Override
            public void onSuccess(int httpCode, HeaderIterator responseHeaders, String response) {
                if (isDebug) {
                    GLog.d(TAG, "Http code:" + httpCode + " response:" + response);
                }
                try {
                    Response result = Response.fromJson(response);
                    if (isDebug) {
                        GLog.d(TAG, "result:" + result.mOffset + " " + result.mLimit);
                    }
                    if (listener != null) {
                        // setType returns null when the reply had no array for this type or no
                        // entry at all, and an empty array when the server sent one; both cases go
                        // to onFailure with "Type <type> is empty." instead of onSuccess.
                        ExternalFriend[] friends = result.setType(type);
                        if (friends != null && friends.length > 0) {
                            // Reports the offset and limit echoed by the server, not the requested
                            // ones; they become 0, and has_more false, when the reply omits them.
                            listener.onSuccess(result.mOffset, result.mHasMore, result.mLimit, friends);
                        } else {
                            listener.onFailure(httpCode, responseHeaders, "Type " + type + " is empty.");
                        }
                    }
                } catch (Exception e) {
                    // Any exception, including a JSONException from a null or malformed body,
                    // lands here; the listener then gets the raw response text as the failure
                    // message, along with the HTTP code of the otherwise successful call.
                    GLog.printStackTrace(TAG, e);
                    if (listener != null) {
                        listener.onFailure(httpCode, responseHeaders, response);
                    }
                }
            }

            @Override
            public void onFailure(int httpCode, HeaderIterator responseHeaders, String response) {
                // Transport-level failures are forwarded as they are.
                if (listener != null) {
                    listener.onFailure(httpCode, responseHeaders, response);
                }
            }
        });
        return true;
    }

    /**
     * Maps the type constant to the service_type string; any type that isValidType admitted other
     * than TYPE_FACEBOOK or TYPE_ADDRESSBOOK falls through to the default value.
     */
    private String typeValueOf(final int type) {
        String value = "greefriends";
        if (type == ExternalFriend.TYPE_FACEBOOK) {
            value = "facebook";
        } else if (type == ExternalFriend.TYPE_ADDRESSBOOK) {
            value = "addressbook";
        }
        return value;
    }

    private static class Response {
        public String mJsonrpc;
        public boolean mHasMore;
        public int mOffset;
        public int mLimit;
        public FriendsArrays mEntry;

        /**
         * Despite the name, this selects the array for type and calls setType(type) on each friend
         * in place; the array returned is the same one held in mEntry.
         */
        public ExternalFriend[] setType(int type) {
            ExternalFriend[] friends;
            if (type == ExternalFriend.TYPE_FACEBOOK) {
                friends = mEntry.mFacebookFriends;
            } else if (type == ExternalFriend.TYPE_ADDRESSBOOK) {
                friends = mEntry.mAddressbookFriends;
            } else {
                friends = mEntry.mGreeFriends;
            }
            if (friends != null) {
                for (int i = 0; i < friends.length; i++) {
                    friends[i].setType(type);
                }
            }
            return friends;
        }

        /**
         * Missing top-level fields fall back to defaults (jsonrpc null, has_more false, offset and
         * limit 0). mEntry is always non-null, so setType can dereference it. Each friends array
         * is built only if its key is present, sized to the JSON array length, and fromJsonObject
         * receives null for any slot that is not an object.
         */
        public static Response fromJson(final String response) throws JSONException {
            Response result = new Response();
            if (response == null) {
                throw new JSONException("parameter is null.");
            }
            JSONObject jsonResult = new JSONObject(response);
            result.mJsonrpc = jsonResult.optString("jsonrpc", null);
            result.mHasMore = jsonResult.optBoolean("has_more", false);
            result.mOffset = jsonResult.optInt("offset", 0);
            result.mLimit = jsonResult.optInt("limit", 0);
            JSONObject entry = jsonResult.optJSONObject("entry");
            result.mEntry = new FriendsArrays();
            if (entry != null) {
                JSONArray array = entry.optJSONArray("facebook_friends");
                if (array != null) {
                    result.mEntry.mFacebookFriends = new ExternalFriend[array.length()];
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject friendObject = array.optJSONObject(i);
                        result.mEntry.mFacebookFriends[i] = ExternalFriend.fromJsonObject(friendObject);
                    }
                }
                array = entry.optJSONArray("gree_friends");
                if (array != null) {
                    result.mEntry.mGreeFriends = new ExternalFriend[array.length()];
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject friendObject = array.optJSONObject(i);
                        result.mEntry.mGreeFriends[i] = ExternalFriend.fromJsonObject(friendObject);
                    }
                }
                array = entry.optJSONArray("addressbook_friends");
                if (array != null) {
                    result.mEntry.mAddressbookFriends = new ExternalFriend[array.length()];
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject friendObject = array.optJSONObject(i);
                        result.mEntry.mAddressbookFriends[i] = ExternalFriend.fromJsonObject(friendObject);
                    }
                }
            }
            return result;
        }
    }

    /**
     * Each array stays null when its key was absent from entry, which the caller treats the same
     * as an empty result.
     */
    private static class FriendsArrays {
        public ExternalFriend[] mFacebookFriends;
        public ExternalFriend[] mGreeFriends;
        public ExternalFriend[] mAddressbookFriends;
    }
}
