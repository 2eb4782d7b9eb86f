/*
 * Plays web app background music and sound effects and routes sound commands from the page,
 * replying through callbacks. The two constructors set up different paths: the one-argument form
 * starts separate looper threads for BGM and SE, which onBGMControl and onSEControl post work to,
 * while the callback form starts one thread running a WebAppSoundHandler, which onSoundCommand,
 * the config calls, pause and resume send numbered messages to. Handlers are assigned inside the
 * started threads, so they are null until those threads run, and calls for the path that was not
 * built find a null handler. Screen and focus events decide when playback may resume.
 */
package net.talveren.asdk.app.webview;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.ui.CommandInterface;

import org.json.JSONObject;

public class WebAppSoundController {
    public final static String SOUND_TYPE_BGM = "webapp_bgm";
    public final static String SOUND_TYPE_SE = "webapp_se";
    
    private static final String TAG = "WebAppSoundController";
    /**
     * Set by screen-off and cleared only when the screen is on and the window has focus;
     * onSoundResume does nothing while it is set.
     */
    private boolean mIsSleep = false;
    private boolean mIsFocus = false;
    private Handler mSoundHandler = null;
    private Handler mBGMHandler = null;
    private Handler mSEHandler = null;
    /**
     * Captured from the first command that supplies one and reused for all later replies,
     * including those from WebAppSoundHandler via callbackSequence.
     */
    private GreeNativeJavaScriptCommand mCommandIf = null;

    private WebAppSoundManager mManager = null;
    /**
     * True after a BGM play succeeds and false after a stop; it decides whether a new play must
     * first stop the current track.
     */
    private boolean mIsPlaying = false;
    private Context mContext = null;
    
    private WebAppSoundManagerCallback mWebAppSoundManagerCallback = null;
    
    public WebAppSoundController(final Context context) {
        mManager = new WebAppSoundManager();
        mContext = context;
        
        // Each thread prepares its own Looper and assigns its handler from inside run, so
        // onBGMControl or onSEControl calls made before that point are skipped.
        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                Looper.prepare();
                mBGMHandler = new Handler();
                Looper.loop();
            }
        });
        th.setName("GreeJsBgmThread");
        th.start();
        
        th = new Thread(new Runnable() {
            @Override
            public void run() {
                Looper.prepare();
                mSEHandler = new Handler();
                Looper.loop();
            }
        });
        th.setName("GreeJsSeThread");
        th.start();
    }
    
    public WebAppSoundController(final Context context,
            WebAppSoundManagerCallback callback) {
        
        mWebAppSoundManagerCallback = callback;
        mManager = new WebAppSoundManager();
        mContext = context;
        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                Looper.prepare();
                // The resource callback defers to mWebAppSoundManagerCallback for name-to-Uri
                // lookups and returns null when none was given; replies from the handler go back
                // through callbackSequence.
                mSoundHandler = new WebAppSoundHandler(context, 
                        new WebAppSoundHandler.SoundResourceCallback() {
                            
                            @Override
                            public Uri getUri(String name) {
                                return (mWebAppSoundManagerCallback != null) ? 
                                        mWebAppSoundManagerCallback.getUri(name) : null;
                            }
                        }, 
                        new WebAppSoundHandler.SoundHandlerListener() {
                            
                            @Override
                            public void onCallback(int funcCode, JSONObject res) {
                                callbackSequence(funcCode, res);
                                
                            }
                        });
                Looper.loop();
            }
        });
        th.setName("GreeNativeSoundThread");
        th.start();
    }

    public void onSoundCommand(String command, JSONObject json, int index,
            GreeNativeJavaScriptCommand commif) {
        if (mCommandIf == null) {
            mCommandIf = commif;
        }
        // Commands map to message codes playBGM 0, playSE 1, stopBGM 2 and stopSE 3; any other
        // command keeps Message's default what of 0, the same code as playBGM. arg1 carries the
        // callback index and obj the request JSON.
        if (mSoundHandler != null) {
            Message msg = new Message();
            if (command.equals("playBGM")) {
                msg.what = 0;
            } else if (command.equals("playSE")) {
                msg.what = 1;
            } else if (command.equals("stopBGM")) {
                msg.what = 2;
            } else if (command.equals("stopSE")) {
                msg.what = 3;
            }
            msg.arg1 = index;
            msg.obj = json;
            mSoundHandler.sendMessage(msg);
        } else {
            try {
                mCommandIf.doCallback(index,
                        new JSONObject("{result:'NG',status:999}"));
            } catch (Exception e) {
                GLog.printStackTrace(TAG, e);
            }
        }
    }

    public void onGetSoundConfig(String command, JSONObject json, int index,
            GreeNativeJavaScriptCommand commif) {
        if (mCommandIf == null) {
            mCommandIf = commif;
        }
        if (mSoundHandler != null) {
            Message msg = new Message();
            // Code 10 reads the sound config and carries no JSON; onSetSoundConfig uses code 11
            // with the JSON attached.
            msg.what = 10;
            msg.arg1 = index;
            mSoundHandler.sendMessage(msg);
        } else {
            try {
                mCommandIf.doCallback(index,
                        new JSONObject("{result:'NG',status:999}"));
            } catch (Exception e) {
                GLog.printStackTrace(TAG, e);
            }
        }
    }

    public void onSetSoundConfig(String command, JSONObject json, int index,
            GreeNativeJavaScriptCommand commif) {
        if (mCommandIf == null) {
            mCommandIf = commif;
        }
        if (mSoundHandler != null) {
            Message msg = new Message();
            msg.what = 11;
            msg.arg1 = index;
            msg.obj = json;
            mSoundHandler.sendMessage(msg);
        } else {
            try {
                mCommandIf.doCallback(index,
                        new JSONObject("{result:'NG',status:999}"));
            } catch (Exception e) {
                GLog.printStackTrace(TAG, e);
            }
        }
    }

    public void callbackSequence(int func, JSONObject obj) {
        mCommandIf.doCallback(func, obj);
    }

    public void onBGMControl(final JSONObject json, final CommandInterface ci) {
        if (mBGMHandler != null) {
            mBGMHandler.post(new Runnable() {

                @Override
                public void run() {
                    if (mManager != null) {

                        WebAppSoundParameter sp = new WebAppSoundParameter(
                                json);
                        // For "play", a request for the track already playing only logs and
                        // returns with no callback. Otherwise the current track is faded out when
                        // a duration is given and then stopped before the new one is set up.
                        if (sp.action.equals("play")) {
                            if (mIsPlaying) {
                                if (sp.name.equals(mManager
                                        .getPlayingFileName())) {
                                    GLog.i(TAG, "Now Playing : " + sp.name);
                                    return;
                                }

                                if (sp.hasDuration) {
                                    mManager.setFadeOutDuration(sp.duration);
                                    mManager.soundFadeOut();
                                }
                                mManager.soundStop();
                            }

                            // Resolves the name to a raw resource id in the app package;
                            // getIdentifier returns 0 when none exists, and a false setUp then
                            // yields a "fail" callback with "invalid parameter".
                            int resId = mContext
                                    .getResources()
                                    .getIdentifier(sp.name, "raw",
                                            mContext.getPackageName());
                            if (mManager.setUp(mContext, resId, sp.name)) {
                                // A positive loop count is lowered by one: loop 3 is passed as 2,
                                // while 0 or negative values pass unchanged.
                                if (sp.loop > 0) {
                                    sp.loop = sp.loop - 1;
                                }
                                mManager.setLoopCount(sp.loop);
                                mManager.setFadeInDuration(sp.duration);
                                // Fade-in starts playback at volume 0 and then sets the requested
                                // volume as the fade target; without a duration the volume is set
                                // directly.
                                if (sp.hasDuration) {
                                    mManager.soundSetVolume(0.0f, 0.0f);
                                    mManager.soundPlay();
                                    mManager.soundSetFadeInTargetVolume(sp.volume, sp.volume);
                                    mManager.soundFadeIn();
                                } else {
                                    mManager.soundSetVolume(sp.volume, sp.volume);
                                    mManager.soundPlay();
                                }
                                mIsPlaying = true;
                                callbackOperation(json, ci, "success", "");
                            } else {
                                callbackOperation(json, ci, "fail",
                                        "invalid parameter");
                            }
                        } else if (sp.action.equals("stop")) {
                            if (sp.hasDuration) {
                                mManager.setFadeOutDuration(sp.duration);
                                mManager.soundFadeOut();
                            }
                            
                            mManager.soundStop();
                            mIsPlaying = false;
                            callbackOperation(json, ci, "success", "");
                        }
                    }

                }
            });
        }
    }

    public void onSEControl(final JSONObject json, final CommandInterface ci) {
        if (mSEHandler != null) {
            mSEHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Each effect gets its own new manager that is not stored, so onSoundPause and
                    // onSoundResume, which act on mManager, do not reach it; a loop count of 0
                    // plays it once.
                    WebAppSoundManager manager = new WebAppSoundManager();
                    WebAppSoundParameter sp = new WebAppSoundParameter(json);
                    int resId = mContext.getResources().getIdentifier(sp.name,
                            "raw", mContext.getPackageName());
                    if (manager.setUp(mContext, resId, sp.name)) {
                        manager.soundSetVolume(sp.volume, sp.volume);
                        manager.setLoopCount(0); // only one time
                        manager.soundPlay();
                        callbackOperation(json, ci, "success", "");
                    } else {
                        callbackOperation(json, ci, "fail",
                                "invalid parameter");
                    }
                }
            });
        }
    }

    /**
     * Replies only when params has a non-empty "callback" name. Example: a failure sends
     * {"result":"fail","param":{"data":{"errorMessage":"invalid parameter"}}}, while success
     * leaves data empty.
     */
    private void callbackOperation(JSONObject params, CommandInterface ci,
            String result, String errMsg) {
        String cb = "";
        if (params.has("callback")) {
            try {
                cb = params.getString("callback");
            } catch (Exception e) {
                GLog.printStackTrace(TAG, e);
            }
        }

        if (!cb.equals("")) {
            JSONObject json = new JSONObject();
            try {
                json.put("result", result);

                JSONObject jsonData = new JSONObject();
                if (!result.equals("success")) {
                    jsonData.put("errorMessage", errMsg);
                }

                JSONObject jsonParam = new JSONObject();
                jsonParam.put("data", jsonData);

                json.put("param", jsonParam);
            } catch (Exception e) {
                GLog.printStackTrace(TAG, e);
            }
            ci.executeCallback(cb, json);
        }
    }

    public void onSoundIntent(String action) {
        // User-present only logs; screen-on resumes only if the window already has focus, and
        // otherwise onWindowFocus resumes when focus returns, so playback waits for both screen-on
        // and focus, whichever comes last.
        if (action.equals(Intent.ACTION_USER_PRESENT)) {
            GLog.i(TAG, "[ACTION_USER_PRESENT]");
        } else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
            GLog.i(TAG, "[ACTION_SCREEN_OFF]");
            mIsSleep = true;
        } else if (action.equals(Intent.ACTION_SCREEN_ON)) {
            GLog.i(TAG, "[ACTION_SCREEN_ON]");
            if (mIsFocus) {
                mIsSleep = false;
                onSoundResume();
            }
        }
    }

    public void onWindowFocus(boolean hasFocus) {
        GLog.i(TAG, "[FOCUS] " + hasFocus);

        mIsFocus = hasFocus;
        if (mIsSleep && mIsFocus) {
            mIsSleep = false;
            onSoundResume();
        }
    }

    /**
     * Sends code 8 to the sound thread and also pauses the BGM manager directly; onSoundResume
     * mirrors this with code 9.
     */
    public void onSoundPause() {
        if (mSoundHandler != null) {
            Message msg = new Message();
            msg.what = 8;
            mSoundHandler.sendMessage(msg);
            GLog.i(TAG, "Sound pause.");
        }
        if (mManager != null) {
            mManager.soundPause();
        }
    }

    public void onSoundResume() {
        if (!mIsSleep) {
            if (mSoundHandler != null) {
                Message msg = new Message();
                msg.what = 9;
                mSoundHandler.sendMessage(msg);
                GLog.i(TAG, "Sound resume.");
            }
            if (mManager != null) {
                mManager.soundResume();
            }
        }
    }
    
    /**
     * Supplies the Uri for a sound name to WebAppSoundHandler; only the callback constructor uses
     * it.
     */
    public interface WebAppSoundManagerCallback {
        public Uri getUri(String name);
    }

}
