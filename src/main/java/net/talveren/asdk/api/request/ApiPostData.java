package net.talveren.asdk.api.request;

import net.talveren.asdk.core.GLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Immutable carrier for a JSON object serialized to a string, built only through the static
 * factories below. Every factory returns null instead of throwing when org.json rejects a value,
 * so callers must null-check before passing the result to ApiRequest.
 */
public class ApiPostData {
    private static final String TAG = ApiPostData.class.getSimpleName();

    private String mPostData;

    private ApiPostData(String postData) {
        mPostData = postData;
    }

    public String getPostData() {
        return mPostData;
    }

    /**
     * Generate request post request data for RequestMessage#setPostData method. list_type is one
     * of {RequestConsts#LIST_TYPE_JOINED}, {RequestConsts#LIST_TYPE_NOT_JOINED},
     * {RequestConsts#LIST_TYPE_SPECIFIED} and {RequestConsts#LIST_TYPE_ALL}.
     * 
     * @return the post data, or null if it could not be built
     */
    public static ApiPostData newRequestPostData(String title, String body,
            String listType, int[] toUserIds) {
        Builder builder = new Builder();
        ApiPostData ret;
        try {
            // toUserIds is sent as one comma-joined string, not a JSON array. For example, {3, 7,
            // 12} becomes "3,7,12". A null or empty array omits to_user_ids entirely.
            builder.put(RequestConsts.INPUT_KEY_TITLE, title)
                    .put(RequestConsts.INPUT_KEY_BODY, body)
                    .put(RequestConsts.INPUT_KEY_LIST_TYPE, listType)
                    .put(RequestConsts.INPUT_KEY_TO_USER_IDS, toUserIds);
            ret = builder.build();
        } catch (JSONException e) {
            GLog.printStackTrace(TAG, e);
            ret = null;
        }
        return ret;
    }

    /**
     * Generate request post request data for RequestMessage#setPostData method. list_type is one
     * of {RequestConsts#LIST_TYPE_JOINED}, {RequestConsts#LIST_TYPE_NOT_JOINED},
     * {RequestConsts#LIST_TYPE_SPECIFIED} and {RequestConsts#LIST_TYPE_ALL}.
     * 
     * @param expireTime only added when greater than 0
     * @return the post data, or null if it could not be built
     */
    public static ApiPostData newRequestPostData(String title, String body,
            String listType, int[] toUserIds,
            String touchUrl, String mobileUrl,
            String touchImage, String mobileImage,
            long expireTime, JSONObject attrs) {
        Builder builder = new Builder();
        ApiPostData ret;
        try {
            builder.put(RequestConsts.INPUT_KEY_TITLE, title)
                    .put(RequestConsts.INPUT_KEY_BODY, body)
                    .put(RequestConsts.INPUT_KEY_LIST_TYPE, listType)
                    .put(RequestConsts.INPUT_KEY_TO_USER_IDS, toUserIds)
                    .put(RequestConsts.INPUT_KEY_TOUCH_URL, touchUrl)
                    .put(RequestConsts.INPUT_KEY_MOBILE_URL, mobileUrl)
                    .put(RequestConsts.INPUT_KEY_TOUCH_IMAGE, touchImage)
                    .put(RequestConsts.INPUT_KEY_MOBILE_IMAGE, mobileImage)
                    .put(RequestConsts.INPUT_KEY_ATTRS, attrs);
            // A zero or negative expireTime means no expiry is sent. The key is left out rather
            // than written as 0.
            if (expireTime > 0) {
                builder.put(RequestConsts.INPUT_KEY_EXPIRE_TIME, expireTime);
            }
            ret = builder.build();
        } catch (JSONException e) {
            GLog.printStackTrace(TAG, e);
            ret = null;
        }
        return ret;
    }

    /**
     * Generate request post data for RequestMessage#setPostData method.
     * 
     * @return the post data, or null if it could not be built
     */
    public static ApiPostData newConsumeCreatePostData(JSONArray paymentItems) {
        Builder builder = new Builder();
        ApiPostData ret;
        try {
            // platform and consume_type are fixed for this call. Only payment_items varies, and a
            // null array leaves that key out.
            builder.put("platform", "android");
            builder.put("consume_type", "1st");
            builder.put("payment_items", paymentItems);
            ret = builder.build();
        } catch (JSONException e) {
            GLog.printStackTrace(TAG, e);
            ret = null;
        }
        return ret;
    }

    /**
     * Generate request post data for RequestMessage#setPostData method.
     * 
     * @return the post data, or null if it could not be built
     */
    public static ApiPostData newConsumeCreatePostData(String[] shopItemIds) {
        Builder builder = new Builder();
        ApiPostData ret;
        try {
            builder.put("platform", "android");
            builder.put("consume_type", "1st");
            // Each id becomes its own JSON array element, unlike Builder.put(String, String[]),
            // which joins them with commas. shopItemIds must not be null, because only
            // JSONException is caught here.
            JSONArray items = new JSONArray();
            for (String shopItemId : shopItemIds) {
                items.put(shopItemId);
            }
            builder.put("shop_items", items);
            ret = builder.build();
        } catch (JSONException e) {
            GLog.printStackTrace(TAG, e);
            ret = null;
        }
        return ret;
    }

    /**
     * Generate request post data for RequestMessage#setPostData method.
     * 
     * @return the post data, or null if it could not be built
     */
    public static ApiPostData newConsumeCommitPostData(String callbackUrl) {
        Builder builder = new Builder();
        ApiPostData ret;
        try {
            builder.put("platform", "android");
            builder.put("callback_url", callbackUrl);
            ret = builder.build();
        } catch (JSONException e) {
            GLog.printStackTrace(TAG, e);
            ret = null;
        }
        return ret;
    }

    /**
     * Thin chaining wrapper over one JSONObject. Putting the same key twice keeps the last value.
     */
    private static class Builder {

        private JSONObject mJsonObject;

        public Builder() {
            mJsonObject = new JSONObject();
        }

        public Builder put(String key, String value) throws JSONException {
            mJsonObject.put(key, value);
            return this;
        }

        public Builder put(String key, int value) throws JSONException {
            mJsonObject.put(key, value);
            return this;
        }

        public Builder put(String key, long value) throws JSONException {
            mJsonObject.put(key, value);
            return this;
        }

        public Builder put(String key, JSONObject value) throws JSONException {
            mJsonObject.put(key, value);
            return this;
        }

        public Builder put(String key, JSONArray value) throws JSONException {
            mJsonObject.put(key, value);
            return this;
        }

        /**
         * Joins the elements with "," and no escaping. For example, {"a", "b"} becomes "a,b". A
         * null or empty array writes nothing, which keeps any earlier value for the key.
         */
        public Builder put(String key, String[] value) throws JSONException {
            if (value != null && value.length > 0) {
                StringBuilder builder = new StringBuilder(value[0]);
                for (int i = 1; i < value.length; i++) {
                    builder.append(",").append(value[i]);
                }
                mJsonObject.put(key, builder.toString());
            }
            return this;
        }

        /**
         * Same joining as the String[] overload, e.g. {5, 9} becomes "5,9". A null or empty array
         * writes nothing.
         */
        public Builder put(String key, int[] value) throws JSONException {
            if (value != null && value.length > 0) {
                StringBuilder builder = new StringBuilder(String.valueOf(value[0]));
                for (int i = 1; i < value.length; i++) {
                    builder.append(",").append(value[i]);
                }
                mJsonObject.put(key, builder.toString());
            }
            return this;
        }

        /**
         * Snapshots the current state as a string. Later puts do not affect an ApiPostData already
         * built.
         */
        public ApiPostData build() {
            return new ApiPostData(mJsonObject.toString());
        }
    }

    /**
     * The INPUT_KEY_* names are private to this file. Callers only pick one of the public
     * LIST_TYPE_* values for newRequestPostData.
     */
    public static final class RequestConsts {

        /**
         * Input parameter: title
         */
        private static final String INPUT_KEY_TITLE = "title";

        /**
         * Input parameter: body
         */
        private static final String INPUT_KEY_BODY = "body";

        /**
         * Input parameter: list_type
         */
        private static final String INPUT_KEY_LIST_TYPE = "list_type";

        /**
         * Input parameter: to_user_ids
         */
        private static final String INPUT_KEY_TO_USER_IDS = "to_user_ids";

        /**
         * Input parameter: touch_url
         */
        private static final String INPUT_KEY_TOUCH_URL = "touch_url";

        /**
         * Input parameter: mobile_url
         */
        private static final String INPUT_KEY_MOBILE_URL = "mobile_url";

        /**
         * Input parameter: touch_image
         */
        private static final String INPUT_KEY_TOUCH_IMAGE = "touch_image";

        /**
         * Input parameter: mobile_image
         */
        private static final String INPUT_KEY_MOBILE_IMAGE = "mobile_image";

        /**
         * Input parameter: attrs
         */
        private static final String INPUT_KEY_ATTRS = "attrs";

        /**
         * Input parameter: expire_time
         */
        private static final String INPUT_KEY_EXPIRE_TIME = "expire_time";

        /**
         * list_type indicate pre joined.
         */
        public static final String LIST_TYPE_JOINED = "joined";

        /**
         * list_type indicate not joined.
         */
        public static final String LIST_TYPE_NOT_JOINED = "not_joined";

        /**
         * list_type indicate speicified user ids.
         */
        public static final String LIST_TYPE_SPECIFIED = "specified";

        /**
         * list_type indicate everbody.
         */
        public static final String LIST_TYPE_ALL = "all";
    }
}
