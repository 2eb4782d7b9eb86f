/*
 * Parses one JSON sound request into package-private fields, which
 * WebAppSoundManager.setSoundParameter then copies. Each key is optional. A field keeps its
 * initializer default when its key is missing, when the object is null or when a number fails to
 * parse. Volume and priority out of range fall back to the manager's defaults and negative times
 * become 0. Unexpected action, name or type values are only logged and kept as given.
 */
package net.talveren.asdk.app.webview;

import net.talveren.asdk.core.GLog;

import org.json.JSONObject;

public class WebAppSoundParameter {
    private static final String TAG = "WebAppSoundParameter";
    
    /**
     * Keys looked up in the JSON object; numeric values are fetched as strings and then parsed.
     */
    public static final String PARAM_ACTION         = "action";
    public static final String PARAM_NAME           = "name";
    public static final String PARAM_TYPE           = "type";
    public static final String PARAM_CATEGORY       = "category";
    public static final String PARAM_VOLUME         = "volume";
    public static final String PARAM_LOOP           = "loop";
    public static final String PARAM_DURATION       = "duration";
    public static final String PARAM_FADE_IN        = "fadeIn";
    public static final String PARAM_FADE_OUT       = "fadeOut";
    public static final String PARAM_PRIORITY       = "priority";
    public static final String PARAM_CHANNEL        = "channel";
    
    String action = "";
    String name = "";
    String type = "";
    String category = "";
    /**
     * Defaults match WebAppSoundManager's, so a missing volume or loop means full volume and
     * endless looping.
     */
    float volume = WebAppSoundManager.SM_DEFAULT_VOLUME;
    int loop = WebAppSoundManager.SM_DEFAULT_LOOPCOUNT;
    float duration = 0.0f;
    float fadeIn = 0.0f;
    float fadeOut = 0.0f;
    int priority = WebAppSoundManager.SM_DEFAULT_PRIORITY;
    /**
     * Stays -1 unless a channel key parses; no range check is applied.
     */
    int channel = -1;
    /**
     * The constructor never sets retry. hasDuration becomes true only when duration or fadeIn
     * parses as positive; fadeOut does not count.
     */
    boolean retry = false;
    boolean hasDuration = false;
    
    public WebAppSoundParameter(final JSONObject jsonParam) {
        if (jsonParam != null) {
            if (jsonParam.has(PARAM_ACTION)) {
                action = WebAppInfo.getJSONParam(jsonParam, PARAM_ACTION);
                // Only play and stop are expected; anything else is logged but still stored.
                if (!(action.equals("play") || action.equals("stop"))) {
                    GLog.w(TAG, "invalid parameter : action = " + action);
                }
            }
            if (jsonParam.has(PARAM_NAME)) {
                name = WebAppInfo.getJSONParam(jsonParam, PARAM_NAME);
                // only alphanumerics, '_' and '-' are accepted
                if (!name.matches("[0-9a-zA-Z_-]+")) {
                    // A name such as bgm_01 passes, while a.mp3 or an empty string is logged and
                    // still kept.
                    GLog.w(TAG, "invalid parameter : name = " + name);
                }
            }
            if (jsonParam.has(PARAM_TYPE)) {
                type = WebAppInfo.getJSONParam(jsonParam, PARAM_TYPE);
                // BGM and SE are the expected values; others are logged and kept.
                if (!(type.equals("BGM") || type.equals("SE"))) {
                    GLog.w(TAG, "invalid parameter : type = " + type);
                }
            }
            if (jsonParam.has(PARAM_CATEGORY)) {
                category = WebAppInfo.getJSONParam(jsonParam, PARAM_CATEGORY);
            }
            if (jsonParam.has(PARAM_VOLUME)) {
                try {
                    // A parse failure leaves the default 1.0, which then passes the range check. A
                    // value such as 1.5 is logged and reset to 1.0.
                    volume = Float.parseFloat(jsonParam.getString(PARAM_VOLUME));
                } catch (Exception e) {
                    GLog.printStackTrace(TAG, e);
                }
                if (volume > 1.0f || volume < 0.0f) {
                    GLog.w(TAG, "invalid parameter : volume = " + volume);
                    volume = WebAppSoundManager.SM_DEFAULT_VOLUME;
                }
            }
            if (jsonParam.has(PARAM_LOOP)) {
                try {
                    // No range check here: -1 means endless looping in the manager, and other
                    // values count replays.
                    loop = Integer.parseInt(jsonParam.getString(PARAM_LOOP));
                } catch (Exception e) {
                    GLog.printStackTrace(TAG, e);
                }
            }
            if (jsonParam.has(PARAM_DURATION)) {
                try {
                    duration = Float.parseFloat(jsonParam.getString(PARAM_DURATION));
                } catch (Exception e) {
                    GLog.printStackTrace(TAG, e);
                }
                // Negative values become 0, and only a positive value sets hasDuration: 2.5 sets
                // it, while 0 or -1 leave it false.
                if (duration < 0.0f) {
                    GLog.w(TAG, "invalid parameter : duration = " + duration);
                    duration = 0.0f;
                } else if (duration > 0.0f) {
                    hasDuration = true;
                }
            }
            if (jsonParam.has(PARAM_FADE_IN)) {
                try {
                    fadeIn = Float.parseFloat(jsonParam.getString(PARAM_FADE_IN));
                } catch (Exception e) {
                    GLog.printStackTrace(TAG, e);
                }
                // Handled like duration, including setting hasDuration. The manager still ignores
                // fades shorter than one second.
                if (fadeIn < 0.0f) {
                    GLog.w(TAG, "invalid parameter : fadeIn = " + fadeIn);
                    fadeIn = 0.0f;
                } else if (fadeIn > 0.0f) {
                    hasDuration = true;
                }
            }
            if (jsonParam.has(PARAM_FADE_OUT)) {
                try {
                    fadeOut = Float.parseFloat(jsonParam.getString(PARAM_FADE_OUT));
                } catch (Exception e) {
                    GLog.printStackTrace(TAG, e);
                }
                // Clamped the same way, but never sets hasDuration.
                if (fadeOut < 0.0f) {
                    GLog.w(TAG, "invalid parameter : fadeOut = " + fadeOut);
                    fadeOut = 0.0f;
                }
            }
            if (jsonParam.has(PARAM_PRIORITY)) {
                try {
                    priority = Integer.parseInt(jsonParam.getString(PARAM_PRIORITY));
                } catch (Exception e) {
                    GLog.printStackTrace(TAG, e);
                }
                // Priority must lie in 0 to 100 inclusive; 150 or -1 is logged and replaced by 50.
                if (priority < 0 || priority > 100) {
                    GLog.w(TAG, "invalid parameter : priority = " + priority);
                    priority = WebAppSoundManager.SM_DEFAULT_PRIORITY;
                }
            }
            if (jsonParam.has(PARAM_CHANNEL)) {
                try {
                    channel = Integer.parseInt(jsonParam.getString(PARAM_CHANNEL));
                } catch (Exception e) {
                    GLog.printStackTrace(TAG, e);
                }
            }
        }
    }
}
