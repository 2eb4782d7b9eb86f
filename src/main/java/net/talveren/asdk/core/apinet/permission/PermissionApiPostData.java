/*
 * Wraps a JSON string used as the body of a permission update, shaped as an object with a single
 * permission key. Instances come only from the two factories, each returning null when building
 * the JSON fails.
 */
package net.talveren.asdk.core.apinet.permission;

import java.util.Map;

import net.talveren.asdk.core.GLog;

import org.json.JSONException;
import org.json.JSONObject;

public class PermissionApiPostData {
    private static final String TAG = PermissionApiPostData.class.getSimpleName();
    private String mPostData;

    private PermissionApiPostData(String postData) {
        mPostData = postData;
    }

    public String getPostData() {
        return mPostData;
    }

    /**
     * Copies each map entry into an inner object, e.g. profile mapped to ALLOW becomes
     * {"permission":{"profile":"ALLOW"}}; key order follows the map's iteration order.
     */
    static public PermissionApiPostData newPermissionApiPostData(Map<String, String> params) {
        PermissionApiPostData postData = null;
        JSONObject jApp = new JSONObject();
        for (final String key : params.keySet()) {
            try {
                jApp.put(key, params.get(key));
            } catch (JSONException e) {
                GLog.printStackTrace(TAG, e);
                // Any failed put abandons the whole build and returns null.
                return postData;
            }
        }

        JSONObject jFinal = new JSONObject();
        try {
            jFinal.put(PermissionConst.Permission.KEY_PERMISSION, jApp);
        } catch (JSONException e) {
            GLog.printStackTrace(TAG, e);
            return postData;
        }

        postData = new PermissionApiPostData(jFinal.toString());
        return postData;
    }

    /**
     * Places the given object unchanged under the permission key.
     */
    static public PermissionApiPostData newPermissionApiPostData(JSONObject permission) {

        JSONObject jFinal = new JSONObject();
        try {
            jFinal.put(PermissionConst.Permission.KEY_PERMISSION, permission);
        } catch (JSONException e) {
            GLog.printStackTrace(TAG, e);
            return null;
        }

        return new PermissionApiPostData(jFinal.toString());
    }
}
