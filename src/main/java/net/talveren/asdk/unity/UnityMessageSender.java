/*
 * Each wrapper passes send a fixed Unity method name. send builds the JSON text and hands it to
 * UnityPlayer.UnitySendMessage on the named object, and no state is kept between calls.
 */
package net.talveren.asdk.unity;

import com.unity3d.player.UnityPlayer;

import java.util.Map;

import net.talveren.asdk.core.GLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends plug-in outcomes to a Unity object: the method names the outcome (OnSuccess, OnFailure,
 * OnCancel, OnOpened, OnClosed, OnTaskEvent) and the message is JSON text
 * {"guid":"<the caller's guid>","result":<text, object or null>}.
 */
public class UnityMessageSender {
    private static final String TAG = UnityMessageSender.class.getSimpleName();

    /**
     * A Map result becomes a nested JSON object, and null becomes JSONObject.NULL, because put
     * with a plain null would remove the key and leave no result field in the text.
     */
    private static void send(String gameObjectName, String method, String guid, Object result) {
        JSONObject message = new JSONObject();
        try {
            message.put("guid", guid);
            message.put("result", result instanceof Map ? new JSONObject((Map<?, ?>) result)
                    : result == null ? JSONObject.NULL : result);
        } catch (JSONException e) {
            // If put refuses a value, such as a non-finite Double, the error is only logged and
            // the message still goes out with the fields put so far.
            GLog.printStackTrace(TAG, e);
        }
        UnityPlayer.UnitySendMessage(gameObjectName, method, message.toString());
    }

    protected static void sendSuccessMessage(String gameObjectName, String guid, Object result) {
        send(gameObjectName, "OnSuccess", guid, result);
    }

    protected static void sendFailureMessage(String gameObjectName, String guid, Object result) {
        send(gameObjectName, "OnFailure", guid, result);
    }

    protected static void sendCancelMessage(String gameObjectName, String guid, Object result) {
        send(gameObjectName, "OnCancel", guid, result);
    }

    protected static void sendOpenedMessage(String gameObjectName, String guid, Object result) {
        send(gameObjectName, "OnOpened", guid, result);
    }

    protected static void sendClosedMessage(String gameObjectName, String guid, Object result) {
        send(gameObjectName, "OnClosed", guid, result);
    }

    /**
     * Sent under the method OnTaskEvent, not OnSuccess.
     */
    protected static void sendSuccessTaskEventMessage(String gameObjectName, String guid, Object result) {
        send(gameObjectName, "OnTaskEvent", guid, result);
    }
}
