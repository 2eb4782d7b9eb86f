/*
 * Bridges Unity script calls to the platform SDK through one shared instance. initialize reads the
 * XML configuration into an options map and decrypts the Unity-supplied consumer key and secret
 * when both are present. It then starts the SDK and registers one login listener, which sets the
 * plugin name and version cookies when event type 6 arrives. signRequest turns JSON strings from
 * Unity into an OAuth-signed form request and answers through success or failure messages carrying
 * the status, headers and a fresh UUID. The response body waits in the static responseBodies map
 * under that UUID until getResponse takes it out. Platform arguments pushed by setPlatformArgs are
 * forwarded to Unity and kept for getPlatformArgs.
 */
package net.talveren.asdk.unity;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;

import com.unity3d.player.UnityPlayer;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.talveren.asdk.api.GreePlatform;
import net.talveren.asdk.api.GreePlatformListener;
import net.talveren.asdk.api.GreeUser;
import net.talveren.asdk.api.OnResponseCallback;
import net.talveren.asdk.api.Request;
import net.talveren.asdk.core.Core;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.RR;
import net.talveren.asdk.core.util.Util;
import com.google.gson.Gson;

import org.apache.http.Header;
import org.apache.http.HeaderIterator;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class GreePlatformPlugin extends UnityMessageSender {

    private static String TAG = GreePlatformPlugin.class.getSimpleName();
    /**
     * Holds response bodies from the signRequest callbacks under a random UUID until getResponse
     * removes them. Being a concurrent map, callback writes and getResponse reads need no extra
     * locking.
     */
    private static Map<String, String> responseBodies = new ConcurrentHashMap<String, String>();
    /**
     * Eagerly created single instance; the private constructor keeps it the only one.
     */
    private static GreePlatformPlugin plugin = new GreePlatformPlugin();
    /**
     * Last arguments given to setPlatformArgs; while null, getPlatformArgs returns an empty
     * string.
     */
    private JSONObject mArgs = null;
    /**
     * Static and checked for null before creation, so the login listener is registered with the
     * platform at most once, however often initialize runs.
     */
    private static LoginEventListener loginListener = null;

    private GreePlatformPlugin() {
        /* Disallow instantiation */
    }

    public static GreePlatformPlugin getInstance() {
        return plugin;
    }

    /**
     * The configuration is read through GreeUnityApplication's static context rather than the
     * given one, so that context must already exist. Every branch ends by registering the login
     * listener.
     */
    public void initialize(Context context) {
        GLog.v(TAG, "initialize");

        int resId = RR.xml("gree_platform_configuration");
        TreeMap<String, Object> options = new TreeMap<String, Object>();
        // A false result, from a missing parser or an exception while parsing, makes the SDK read
        // the resource id itself with no extra options.
        if (loadPlatformConfiguration(resId, options)) {
            // Both keys must be present. With either one missing, the SDK falls back to the
            // resource id, and the method returns early after registering the listener.
            if (!options.containsKey("unityConsumerKey") ||
                    !options.containsKey("unityConsumerSecret")) {
                GLog.e(TAG, "consumer key and secret from Unity GUI not found.");
                GreePlatform.initialize(context, resId, null);
                setTaskEventListenerForLoginEvent();
                return;
            }

            // Decipher consumer-key and consumer-secret.
            String uConsumerKey = (String) options.get("unityConsumerKey");
            String uConsumerSecret = (String) options.get("unityConsumerSecret");
            // The digest derived from the context is the key for Util.decryptConsumer; the key and
            // the secret are both decrypted with it.
            byte[] mixedDigest = Util.getScrambleDigest(context);
            String platformAppId = (String) options.get("applicationId");
            String unityConsumerKey = Util.decryptConsumer(mixedDigest, uConsumerKey);
            String unityConsumerSecret = Util.decryptConsumer(mixedDigest, uConsumerSecret);
            // Passes the decrypted pair and the whole options map, including the
            // suppressNotificationBoardAutoStart flag added during loading.
            GreePlatform.initializeWithUnencryptedConsumerKeyAndSecret(context, platformAppId, unityConsumerKey, unityConsumerSecret, options, true);
        }
        else {
            GLog.e(TAG, "gree_platform_configuration can not be loaded.");
            GreePlatform.initialize(context, resId, null);
        }

        setTaskEventListenerForLoginEvent();
    }

    /**
     * Load appId and consumerKey from gree_platform_configuration.xml file.
     *
     * @return True if load process was normally finished, false otherwise.
     */
    private boolean loadPlatformConfiguration(int resId, TreeMap<String, Object> options) {
        boolean ret = false;
        Context unityContext = GreeUnityApplication.getStaticContext();

        XmlResourceParser parser = unityContext.getResources().getXml(resId);
        if (parser != null) {
            String tagName = null;
            try {
                int eventType = parser.getEventType();
                // Walks the event stream: a START_TAG remembers its name, and a following TEXT
                // event stores the text under that name. For example,
                // <applicationId>123</applicationId> becomes options["applicationId"] = "123". A
                // later tag with the same name overwrites the earlier value.
                while (parser.getEventType() != XmlResourceParser.END_DOCUMENT) {
                    if (eventType == XmlResourceParser.START_TAG) {
                        tagName = parser.getName();
                    }
                    else if (parser.getEventType() == XmlResourceParser.TEXT) {
                        String tagValue = parser.getText();
                        options.put(tagName, tagValue);
                    }
                    parser.next();
                    eventType = parser.getEventType();
                }
                // Reached only when the whole document was walked. An exception leaves ret false
                // but keeps whatever options were gathered before it.
                ret = true;
            }
            catch (Exception e) {
            }
            parser.close();
        }
        // Set whether or not loading succeeded.
        options.put("suppressNotificationBoardAutoStart", true);
        return ret;
    }

    private void setTaskEventListenerForLoginEvent() {
        if (loginListener == null) {
            loginListener = new LoginEventListener();
            GreePlatform.instance().registerTaskEventListener(loginListener);
        }
    }

    /**
     * Converts the local user to a map with UserPlugin.toHashMap and serializes it with Gson into
     * a JSON string for Unity.
     */
    public String getLocalUser() {
        GLog.v(TAG, "getLocalUser");
        GreeUser localUser = GreePlatform.getLocalUser();
        Map<String, Object> userMap = UserPlugin.toHashMap(localUser);
        Gson gson = new Gson();
        return gson.toJson(userMap);
    }

    public String getApplicationId() {
        return Core.getAppId();
    }

    public String getAppVersion() {
        return GreePlatform.getAppVersion();
    }

    public String getBundledSdkVersion() {
        return GreePlatform.getSdkVersion();
    }

    public String getSdkBuild() {
        return GreePlatform.getSdkBuild();
    }

    /**
     * Reads the plugin's version from the app manifest meta-data key GreeUnityPluginVer, not from
     * the SDK; getBundledSdkVersion gives the SDK's own version.
     */
    public String getSdkVersion() {
        Context currentContext = GreeUnityApplication.getStaticContext();
        ApplicationInfo appInfo = null;
        try {
            appInfo = currentContext.getPackageManager().getApplicationInfo(currentContext.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            // Should never get here
            e.printStackTrace();
        }
        return appInfo.metaData.getString("GreeUnityPluginVer");
    }

    public String getSdkRevision() {
        Context currentContext = GreeUnityApplication.getStaticContext();
        ApplicationInfo appInfo = null;
        try {
            appInfo = currentContext.getPackageManager().getApplicationInfo(currentContext.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            // Should never get here
            e.printStackTrace();
        }
        // The revision is an integer meta-data value returned as its decimal text; for example, 12
        // becomes "12". Bundle.getInt yields 0 for a missing key, giving "0".
        return String.valueOf(appInfo.metaData.getInt("GreeUnityPluginRev"));
    }

    /**
     * Results reach Unity only as messages to gameObjectName tagged with the caller's guid. JSON
     * or encoding errors are only logged, and no message is sent for them.
     */
    public void signRequest(final String gameObjectName, final String guid, String url,
                            String method, String data, String headers) {
        GLog.v(TAG, "signRequest");

        try {
            // data must be a JSON object whose values become form fields, each read with
            // getString. For example, {"a":"1","b":"x y"} becomes the body a=1&b=x+y, with fields
            // in the JSONObject's key iteration order.
            JSONObject data_param = new JSONObject(data);
            List<NameValuePair> form_params = new ArrayList<NameValuePair>();
            Iterator<String> it = data_param.keys();
            while (it.hasNext()) {
                String key = it.next();
                form_params.add(new BasicNameValuePair(key, data_param.getString(key)));
            }

            HttpEntity entity = new UrlEncodedFormEntity(form_params);

            // Null or empty headers leave headers_param null rather than an empty map.
            Map<String, String> headers_param = null;
            if ((headers != null) && (headers.compareTo("") != 0)) {
                headers_param = new HashMap<String, String>();
                JSONObject headers_json = new JSONObject(headers);
                Iterator<String> it2 = headers_json.keys();
                while (it2.hasNext()) {
                    String key = it2.next();
                    headers_param.put(key, headers_json.getString(key));
                }
            }

            boolean mdExtra = false;

            Request req = new Request();
            req.oauth(url, method, entity, headers_param, mdExtra,
                    new OnResponseCallback<String>() {
                        @Override
                        public void onSuccess(int responseCode, HeaderIterator headers,
                                              String response) {
                            // A new UUID per response, independent of the caller's guid. Unity
                            // later passes it to getResponse to fetch the body.
                            String responseGuid = UUID.randomUUID().toString();
                            GreePlatformPlugin.responseBodies.put(responseGuid, response);
                            sendSuccessMessage(gameObjectName, guid,
                                    createResponseJSON(responseCode, headers, responseGuid));
                        }

                        @Override
                        public void onFailure(int responseCode, HeaderIterator headers,
                                              String response) {
                            String responseGuid = UUID.randomUUID().toString();
                            // A null body is stored as an empty string, so getResponse still finds
                            // an entry under this UUID.
                            if (response != null) {
                                GreePlatformPlugin.responseBodies.put(responseGuid, response);
                                GLog.w(TAG, "Request Failure with a response.");
                            }
                            else {
                                GreePlatformPlugin.responseBodies.put(responseGuid, "");
                                GLog.w(TAG, "Request Failure.");
                            }
                            sendFailureMessage(gameObjectName, guid,
                                    createResponseJSON(responseCode, headers, responseGuid));
                        }
                    });
        } catch (JSONException e) {
            GLog.printStackTrace(TAG, e);
        } catch (UnsupportedEncodingException e) {
            GLog.printStackTrace(TAG, e);
        }
    }

    /**
     * Same as the six-argument form with null headers.
     */
    @Deprecated
    public void signRequest(String gameObjectName, String guid, String url, String method, String data) {
        signRequest(gameObjectName, guid, url, method, data, null);
    }

    /**
     * Removes the body as it returns it, so a second call with the same id logs an error and
     * returns null.
     */
    public String getResponse(String responseId) {
        String result = null;
        if (responseBodies.containsKey(responseId)) {
            result = responseBodies.remove(responseId);
        }
        else {
            GLog.e(TAG, "Not found response specified by uuid");
        }
        return result;
    }

    /**
     * Create JSON object that shows response data of GREE SDK.
     *
     * @param responseCode HTTP response code that is got by requesting to GREE server.
     * @param headers HTTP headers of response that is got by requesting to GREE server.
     * @param uuid Unique string for each response.
     * @return Response data of GREE SDK in JSON format.
     */
    private String createResponseJSON(int responseCode, HeaderIterator headers, String uuid){
        // Only status, guid and headers go into the message; the body stays in responseBodies.
        // Example result: {"responseCode":200,"guid":"…","headers":{"Content-Type":"text/plain"}}.
        // For repeated header names, only the last value is kept, because each put replaces the
        // earlier one.
        JSONObject headersJson = new JSONObject();
        if (headers != null) {
            try {
                while (headers.hasNext()) {
                    Header header = headers.nextHeader();
                    headersJson.put(header.getName(), header.getValue());
                }
            } catch (JSONException e) {
                GLog.printStackTrace(TAG, e);
            }
        }

        Map<String, Object> responseMap = new HashMap<String, Object>();
        responseMap.put("responseCode", responseCode);
        responseMap.put("guid", uuid);
        responseMap.put("headers", headersJson);
        JSONObject responseJSON = new JSONObject(responseMap);

        return responseJSON.toString();
    }

    /**
     * Stores the arguments and immediately forwards their raw JSON text to
     * OnRequestAttributeReceived on the GreeReceiver object. args must be non-null, because
     * toString is called on it.
     */
    public void setPlatformArgs(JSONObject args) {
        mArgs = args;
        UnityPlayer.UnitySendMessage("GreeReceiver", "OnRequestAttributeReceived", mArgs.toString());
    }

    public String getPlatformArgs() {
        /*
         * Get the platform app arguments string that has been received by application.
         *
         * Returns
         * -------
         * String
         *   an empty string if there is no platform app arguments or
         *   application did not receive platform app arguments.
         */

        String str = "";
        if (mArgs != null) {
            // The forwarded copy is raw, while this getter URL-decodes it, so sequences such as
            // %20 and + come back as spaces here.
            str = URLDecoder.decode(mArgs.toString());
        }
        return str;
    }

    /**
     * Inner, non-static class, so onEvent can call the enclosing plugin's getSdkVersion and
     * getSdkRevision.
     */
    class LoginEventListener implements GreePlatformListener.TaskEventListener {
        private String TAG = "GreePlatformPlugin.LoginEventListener";

        @Override
        public void onEvent(Map<String, Object> param) {
            GLog.d(TAG, "LoginEventListener.onEvent");
            GLog.d(TAG, "ClassType:" + GreePlatformListener.getClassType(param));
            GLog.d(TAG, "EventType:" + GreePlatformListener.getEventType(param));

            //when the sdk is initialized, sets the name and version of the plugin.
            if (GreePlatformListener.getEventType(param) == 6) {
                // Combines both manifest values; for example, version 1.2 and revision 5 give "1.2
                // Rev. 5". This string is set as the mdVersion cookie next to mdName.
                String version = getSdkVersion() + " Rev. " + getSdkRevision();
                GLog.v(TAG, version);
                GreePlatform.setOriginalCookie("mdName", "Unity");
                GreePlatform.setOriginalCookie("mdVersion", version);
            }
        }

    }
}
