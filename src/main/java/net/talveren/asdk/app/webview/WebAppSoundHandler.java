/*
 * Plays and stops sounds for the page's commands. Every call runs on the handler's own thread, so
 * the managers and volume fields are used from that thread alone. A single reused manager plays
 * BGM, and each sound effect gets a fresh manager kept in mSEs. The volume a sound starts at is
 * its parameter volume multiplied by the configured volume for its kind. Only setConfig changes
 * the configured volumes, and only the playing BGM is rescaled when it does. Results are built as
 * JSON and sent to the listener with the request's callback index.
 */
package net.talveren.asdk.app.webview;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;

import net.talveren.asdk.core.GLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The handler of GreeNative's sound thread, created on that thread by WebAppSoundController.
 * msg.what: 0 playBGM, 1 playSE, 2 stopBGM, 3 stopSE, 8 pause, 9 resume, 10 get and 11 set the
 * sound configuration ({"bgmVolume":0.0-1.0,"seVolume":0.0-1.0}). msg.obj carries the page's
 * parameters and msg.arg1 its callback index, which comes back as funcCode with the reply.
 * Pause and resume send no reply. Sounds are found by name through SoundResourceCallback.
 */
public class WebAppSoundHandler extends Handler {
    private static final String TAG = "WebAppSoundHandler";

    /** The codes WebAppSoundManager reports a finished stop and a finished fade-out with. */
    private static final int EVENT_STOP = 2;
    private static final int EVENT_FADEOUT = 4;

    private Context mContext;
    private SoundResourceCallback mResource;
    private SoundHandlerListener mListener;

    /**
     * Reused for every track: playBGM stops whatever is loaded before setting up the next file on
     * the same object.
     */
    private WebAppSoundManager mBGM = new WebAppSoundManager();
    /** The parameter volume of the current BGM, before the configured BGM volume applies. */
    private float mBGMVolumeOfTrack = 1.0f;
    /** Sound effects from their start until they stop. */
    private ArrayList<WebAppSoundManager> mSEs = new ArrayList<WebAppSoundManager>();
    /**
     * The configured volumes, kept in 0.0-1.0 by setConfig and multiplied into every start.
     */
    private float mBGMVolume = 1.0f;
    private float mSEVolume = 1.0f;

    public WebAppSoundHandler(Context context, SoundResourceCallback resource, SoundHandlerListener listener) {
        mContext = context;
        mResource = resource;
        mListener = listener;
    }

    @Override
    public void handleMessage(Message msg) {
        // A null or non-JSON obj becomes an empty object, so the parameter class always gets an
        // object.
        JSONObject json = (msg.obj instanceof JSONObject) ? (JSONObject) msg.obj : new JSONObject();
        switch (msg.what) {
            case 0:
                reply(msg.arg1, playBGM(new WebAppSoundParameter(json)));
                break;
            case 1:
                reply(msg.arg1, playSE(new WebAppSoundParameter(json)));
                break;
            case 2:
                reply(msg.arg1, stopBGM(new WebAppSoundParameter(json)));
                break;
            case 3:
                reply(msg.arg1, stopSE(new WebAppSoundParameter(json)));
                break;
            case 8:
                pause();
                break;
            case 9:
                resume();
                break;
            case 10:
                reply(msg.arg1, getConfig());
                break;
            case 11:
                reply(msg.arg1, setConfig(json));
                break;
            default:
                // Unknown codes are still answered with OTHER_ERROR for their index.
                reply(msg.arg1, result(WebAppJavaScriptResultUtil.STATUS_OTHER_ERROR));
                break;
        }
    }

    private JSONObject playBGM(WebAppSoundParameter param) {
        Uri uri = mResource.getUri(param.name);
        // An unknown name returns NOT_FOUND before the current BGM is touched, so the playing
        // track goes on.
        if (uri == null) {
            return result(WebAppJavaScriptResultUtil.STATUS_NOT_FOUND);
        }
        if (mBGM.getStatus() != WebAppSoundManager.SM_STATE_EMPTY) {
            if (param.fadeOut > 0.0f) {
                mBGM.setFadeOutDuration(param.fadeOut);
                mBGM.soundFadeOut();
            }
            mBGM.soundStop();
        }
        // If setUp fails here, the old track has already been stopped, so no BGM plays and
        // IO_ERROR is returned.
        if (!mBGM.setUp(mContext, uri, param.name)) {
            return result(WebAppJavaScriptResultUtil.STATUS_IO_ERROR);
        }
        mBGM.setSoundParameter(param, 0);
        // Kept so that setConfig can rescale the track later; with volume 0.8 and BGM volume 0.5
        // the track starts at 0.4.
        mBGMVolumeOfTrack = param.volume;
        play(mBGM, param.volume * mBGMVolume, param.fadeIn);
        return result(WebAppJavaScriptResultUtil.STATUS_SUCCESS);
    }

    private JSONObject playSE(WebAppSoundParameter param) {
        Uri uri = mResource.getUri(param.name);
        if (uri == null) {
            return result(WebAppJavaScriptResultUtil.STATUS_NOT_FOUND);
        }
        // A new manager per effect, so several effects can sound at once.
        final WebAppSoundManager se = new WebAppSoundManager();
        if (!se.setUp(mContext, uri, param.name)) {
            return result(WebAppJavaScriptResultUtil.STATUS_IO_ERROR);
        }
        se.setSoundParameter(param, param.channel);
        // The listener takes the manager out of mSEs on an error or a finished stop or fade-out,
        // so mSEs lists only effects not yet ended that way.
        se.setSoundManagerListener(new WebAppSoundManager.SoundManagerListener() {
            public void onError(int what, int sub, int channel, WebAppSoundParameter p) {
                mSEs.remove(se);
            }

            public void onEventFinished(int event, String fileName) {
                if (event == EVENT_STOP || event == EVENT_FADEOUT) {
                    mSEs.remove(se);
                }
            }
        });
        mSEs.add(se);
        // With a parameter volume of 0.5 and an SE volume of 0.6 the effect starts at 0.3.
        play(se, param.volume * mSEVolume, param.fadeIn);
        return result(WebAppJavaScriptResultUtil.STATUS_SUCCESS);
    }

    private void play(WebAppSoundManager manager, float volume, float fadeIn) {
        // WebAppSoundManager refuses fade-ins under a second, so a shorter one plays at once.
        if (fadeIn >= 1.0f) {
            // The fade-in starts from silence, so the sound does not begin at full volume before
            // the fade takes over.
            manager.soundSetVolume(0.0f, 0.0f);
            manager.soundPlay();
            manager.soundSetFadeInTargetVolume(volume, volume);
            manager.soundFadeIn();
        } else {
            manager.soundSetVolume(volume, volume);
            manager.soundPlay();
        }
    }

    private JSONObject stopBGM(WebAppSoundParameter param) {
        // NOT_FOUND when nothing has been loaded into the BGM manager.
        if (mBGM.getStatus() == WebAppSoundManager.SM_STATE_EMPTY) {
            return result(WebAppJavaScriptResultUtil.STATUS_NOT_FOUND);
        }
        stop(mBGM, param.fadeOut);
        return result(WebAppJavaScriptResultUtil.STATUS_SUCCESS);
    }

    /** Stops the effects of the given name, or all of them without a name. */
    private JSONObject stopSE(WebAppSoundParameter param) {
        boolean stopped = false;
        // The loop runs over a copy, so removals made by an effect's listener while it stops do
        // not change the list being walked.
        for (WebAppSoundManager se : new ArrayList<WebAppSoundManager>(mSEs)) {
            // An empty name matches all effects; "hit" matches only effects set up with that name.
            // If nothing matches, the reply is NOT_FOUND.
            if (param.name.length() == 0 || param.name.equals(se.getPlayingFileName())) {
                stop(se, param.fadeOut);
                stopped = true;
            }
        }
        return result(stopped ? WebAppJavaScriptResultUtil.STATUS_SUCCESS : WebAppJavaScriptResultUtil.STATUS_NOT_FOUND);
    }

    private void stop(WebAppSoundManager manager, float fadeOut) {
        if (fadeOut > 0.0f) {
            manager.setFadeOutDuration(fadeOut);
            manager.soundFadeOut();
        }
        manager.soundStop();
    }

    private void pause() {
        // Only sounds now playing are paused, and resume restarts only sounds in the paused state,
        // so a stopped sound stays stopped.
        if (mBGM.getStatus() == WebAppSoundManager.SM_STATE_PLAY) {
            mBGM.soundPause();
        }
        for (WebAppSoundManager se : mSEs) {
            if (se.getStatus() == WebAppSoundManager.SM_STATE_PLAY) {
                se.soundPause();
            }
        }
    }

    private void resume() {
        if (mBGM.getStatus() == WebAppSoundManager.SM_STATE_PAUSE) {
            mBGM.soundResume();
        }
        for (WebAppSoundManager se : mSEs) {
            if (se.getStatus() == WebAppSoundManager.SM_STATE_PAUSE) {
                se.soundResume();
            }
        }
    }

    private JSONObject getConfig() {
        JSONObject ret = result(WebAppJavaScriptResultUtil.STATUS_SUCCESS);
        try {
            ret.put("bgmVolume", (double) mBGMVolume);
            ret.put("seVolume", (double) mSEVolume);
        } catch (JSONException e) {
            GLog.e(TAG, "never reach");
        }
        return ret;
    }

    /** Sets the given volumes; the playing BGM follows at once. A volume outside 0.0-1.0 sets nothing. */
    private JSONObject setConfig(JSONObject json) {
        // A missing key keeps the current value, so {"seVolume":0.2} changes only the SE volume.
        float bgm = (float) json.optDouble("bgmVolume", mBGMVolume);
        float se = (float) json.optDouble("seVolume", mSEVolume);
        // Both values are checked before either is stored, so one bad value changes nothing; NaN
        // fails too, because every comparison with NaN is false.
        if (!(bgm >= 0.0f && bgm <= 1.0f && se >= 0.0f && se <= 1.0f)) {
            return result(WebAppJavaScriptResultUtil.STATUS_INVALID_PARAMETER);
        }
        mBGMVolume = bgm;
        mSEVolume = se;
        // Only the playing BGM is rescaled: a 0.8 track under a new BGM volume of 0.5 goes to 0.4.
        // Effects already playing keep their volume.
        if (mBGM.getStatus() != WebAppSoundManager.SM_STATE_EMPTY) {
            mBGM.soundSetVolume(mBGMVolumeOfTrack * mBGMVolume, mBGMVolumeOfTrack * mBGMVolume);
        }
        // The reply is the new configuration, with an OK result.
        return getConfig();
    }

    /** {"result":"OK","status":0}, or "NG" with the status. */
    private JSONObject result(int status) {
        JSONObject ret = new JSONObject();
        try {
            ret.put(WebAppJavaScriptResultUtil.KEY_RESULT, status == WebAppJavaScriptResultUtil.STATUS_SUCCESS
                    ? WebAppJavaScriptResultUtil.RESULT_OK : WebAppJavaScriptResultUtil.RESULT_NG);
            ret.put(WebAppJavaScriptResultUtil.KEY_STATUS, status);
        } catch (JSONException e) {
            GLog.e(TAG, "never reach");
        }
        return ret;
    }

    private void reply(int funcCode, JSONObject res) {
        // With no listener the reply is dropped.
        if (mListener != null) {
            mListener.onCallback(funcCode, res);
        }
    }

    /** Finds a sound's Uri by its name. */
    public interface SoundResourceCallback {
        Uri getUri(String name);
    }

    /** Receives each reply; funcCode is the msg.arg1 of the request it answers. */
    public interface SoundHandlerListener {
        void onCallback(int funcCode, JSONObject res);
    }
}
