/*
 * Drives one MediaPlayer for one sound. A setUp overload loads a raw resource, a Uri or a File and
 * marks it READY. The sound* methods then play, pause, resume, set volume, fade or stop it by
 * passing a request code to handleRequest. Settings are copied in from a WebAppSoundParameter by
 * setSoundParameter and copied back by storeSoundParameter when the player reports an error.
 * mPlayer, mStatus and the tracked volumes are shared by all paths; a stop, a completed fade-out
 * or a player error releases the player and leaves mPlayer null until the next setUp.
 */
package net.talveren.asdk.app.webview;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;

import net.talveren.asdk.core.GLog;

public class WebAppSoundManager {
    /**
     * Values held in mStatus: EMPTY with no usable player, READY after a successful setUp, PLAY
     * after start, resume or the start of a fade-in, and PAUSE after soundPause.
     */
    public static final int SM_STATE_EMPTY  = 50;
    public static final int SM_STATE_READY  = 51;
    public static final int SM_STATE_PLAY   = 52;
    public static final int SM_STATE_PAUSE  = 53;
    
    private static final boolean isDebug = false;
    private static final String TAG = "WebAppSoundManager";

    protected static final float  SM_MIN_VOLUME           = 0.0f;
    protected static final float  SM_MAX_VOLUME           = 1.0f;
    protected static final float  SM_DEFAULT_VOLUME       = 1.0f;
    /**
     * Both default fade durations are below the one-second minimum that handleRequest checks, so
     * fades only log a warning until a duration of at least 1.0 is set.
     */
    protected static final float  SM_DEFAULT_FADEIN_DURATION    = 0.0f;
    protected static final float  SM_DEFAULT_FADEOUT_DURATION   = 0.0f;
    /**
     * -1 makes soundPlay loop endlessly with setLooping; any other value is treated as a count of
     * replays.
     */
    protected static final int    SM_DEFAULT_LOOPCOUNT    = -1;
    protected static final int    SM_DEFAULT_PRIORITY     = 50;
    protected static final int    SM_DEFAULT_CHANNEL      = 0;
    private static final int    THREAD_DELAY            = 100; // 100msec interval
    
    /**
     * Request codes for handleRequest. The first four are also the event numbers passed to
     * onEventFinished; pause, resume and set-volume are never reported.
     */
    private static final int REQ_START_EVENT        = 1;
    private static final int REQ_STOP_EVENT         = 2;
    private static final int REQ_FADEIN_EVENT       = 3;
    private static final int REQ_FADEOUT_EVENT      = 4;
    private static final int REQ_SETVOLUME_EVENT    = 5;
    private static final int REQ_PAUSE_EVENT        = 6;
    private static final int REQ_RESUME_EVENT       = 7;

    private MediaPlayer mPlayer = null;
    /**
     * Volumes as last sent to the player, one per channel. Fades step from these tracked values,
     * not from anything read back from the player.
     */
    private float mCurrentRightVolume = 0.0f;
    private float mCurrentLeftVolume = 0.0f;
    /**
     * Level a fade-in climbs to. The right one is also what storeSoundParameter saves as the
     * volume.
     */
    private float mFadeInTargetRightVolume = SM_DEFAULT_VOLUME;
    private float mFadeInTargetLeftVolume = SM_DEFAULT_VOLUME;
    private int mLoopCount = SM_DEFAULT_LOOPCOUNT;
    /**
     * Replays done so far when looping by count; soundPlay resets it to 0 each time.
     */
    private int mCurrentLoopCount = 0;
    private float mFadeInDuration = SM_DEFAULT_FADEIN_DURATION;
    private float mFadeOutDuration = SM_DEFAULT_FADEOUT_DURATION;
    private String mPlayingFileName = "";
    private int mPriority = SM_DEFAULT_PRIORITY;
    private int mStatus = SM_STATE_EMPTY;
    private String mType = "";
    private int mChannel = SM_DEFAULT_CHANNEL;
    private String mCategory = "";
    private boolean isLock = false;
    
    private SoundManagerListener mListener = null;
    
    /**
     * Object given to setSoundParameter. storeSoundParameter writes into it and soundSetVolume()
     * reads from it, so both need setSoundParameter to have been called first.
     */
    private WebAppSoundParameter mParameter = null;
    
    
    protected WebAppSoundManager() {
        mStatus = SM_STATE_EMPTY;
    }

    // Fades block the calling thread, stepping the volume every THREAD_DELAY msec
    public void handleRequest(int req) {
        // While mPlayer is null, every request is ignored and no listener is called. This is the
        // case after a stop, a completed fade-out or a player error.
        if (mPlayer != null) {
            if (req == REQ_FADEIN_EVENT) {
                if (mPlayer.isPlaying()) {
                    // Durations under one second, including the default 0, are refused with a
                    // warning and the volume is left as it was.
                    if (getFadeInDuration() < 1.0f) {
                        GLog.w(TAG, "Duration in seconds.");
                    } else {
                        mStatus = SM_STATE_PLAY;
                        // Step per 100 msec tick is the target divided by the number of ticks. A
                        // target of 1.0 over 2.0 s gives 2.0 / 0.1 = 20 ticks of 0.05, so a fade
                        // from 0 arrives in about 2 s; from a higher start it arrives sooner.
                        float boosterLeft = getFadeInTargetLeftVolume() / (getFadeInDuration() / (THREAD_DELAY / 1000.0f));
                        float boosterRight = getFadeInTargetRightVolume() / (getFadeInDuration() / (THREAD_DELAY / 1000.0f));
                        do {
                            float boostedRightVolume = getCurrentRightVolume() + boosterRight;
                            float boostedLeftVolume = getCurrentLeftVolume() + boosterLeft;
                            // Each channel is clamped to its target so the last tick lands exactly
                            // on it, which the loop test needs in order to end. A channel already
                            // at or above its target is set to it on the first tick.
                            if (boostedRightVolume < getFadeInTargetRightVolume()) {
                                setCurrentRightVolume(boostedRightVolume);
                            } else {
                                setCurrentRightVolume(getFadeInTargetRightVolume());
                            }
                            if (boostedLeftVolume < getFadeInTargetLeftVolume()) {
                                setCurrentLeftVolume(boostedLeftVolume);
                            } else {
                                setCurrentLeftVolume(getFadeInTargetLeftVolume());
                            }
                            mPlayer.setVolume(getCurrentLeftVolume(), getCurrentRightVolume());
                            try {
                                Thread.sleep(THREAD_DELAY);
                            } catch (InterruptedException e) {
                                // An interrupt is only logged; the loop keeps stepping until both
                                // targets are reached.
                                GLog.printStackTrace(TAG, e);
                            }
                        } while (!(getCurrentLeftVolume() >= getFadeInTargetLeftVolume()) || !(getCurrentRightVolume() >= getFadeInTargetRightVolume()));
                        if (mListener != null) {
                            mListener.onEventFinished(REQ_FADEIN_EVENT, mPlayingFileName);
                        }
                    }
                }
            } else if (req == REQ_FADEOUT_EVENT) {
                if (mPlayer.isPlaying()) {
                    if (getFadeOutDuration() < 1.0f) {
                        GLog.w(TAG, "Duration in seconds.");
                    } else {
                        // Step is taken from the starting volume, so the fade lasts the full
                        // duration whatever the level: 0.6 over 3.0 s gives 30 ticks of 0.02.
                        float unboosterRight = getCurrentRightVolume() / (getFadeOutDuration() / (THREAD_DELAY / 1000.0f));
                        float unboosterLeft = getCurrentLeftVolume() / (getFadeOutDuration() / (THREAD_DELAY / 1000.0f));
                        do {
                            float unboostedRightVolume = getCurrentRightVolume() - unboosterRight;
                            float unboostedLeftVolume = getCurrentLeftVolume() - unboosterLeft;
                            // The loop ends only when both channels equal exactly 0.0. Clamping
                            // here keeps float rounding from leaving a tiny positive rest or going
                            // negative.
                            if (unboostedRightVolume > 0.0f) {
                                setCurrentRightVolume(unboostedRightVolume);
                            } else {
                                setCurrentRightVolume(0.0f);
                            }
                            if (unboostedLeftVolume > 0.0f) {
                                setCurrentLeftVolume(unboostedLeftVolume);
                            } else {
                                setCurrentLeftVolume(0.0f);
                            }
                            mPlayer.setVolume(getCurrentLeftVolume(), getCurrentRightVolume());
                            try {
                                Thread.sleep(THREAD_DELAY);
                            } catch (InterruptedException e) {
                                GLog.printStackTrace(TAG, e);
                            }
                        } while (getCurrentLeftVolume() != 0.0f || getCurrentRightVolume() != 0.0f);
                        // A finished fade-out ends like a stop: the player is released and the
                        // status returns to EMPTY, so a new setUp is needed before playing again.
                        if (mPlayer != null) {
                            mPlayer.stop();
                            mPlayer.release();
                            mPlayer = null;
                        }
                        mStatus = SM_STATE_EMPTY;
                        if (mListener != null) {
                            mListener.onEventFinished(REQ_FADEOUT_EVENT, mPlayingFileName);
                        }
                    }
                }
            } else if (req == REQ_START_EVENT) {
                // Expects a prepared player, which each successful setUp leaves in place.
                mPlayer.start();
                mStatus = SM_STATE_PLAY;
                if (mListener != null) {
                    mListener.onEventFinished(REQ_START_EVENT, mPlayingFileName);
                }
            } else if (req == REQ_STOP_EVENT) {
                if (mPlayer != null) {
                    mPlayer.stop();
                    mPlayer.release();
                    mPlayer = null;
                }
                mStatus = SM_STATE_EMPTY;
                if (mListener != null) {
                    mListener.onEventFinished(REQ_STOP_EVENT, mPlayingFileName);
                }
            } else if (req == REQ_PAUSE_EVENT) {
                // Pause and resume change the status but notify no listener.
                mPlayer.pause();
                mStatus = SM_STATE_PAUSE;
            } else if (req == REQ_RESUME_EVENT) {
                mPlayer.start();
                mStatus = SM_STATE_PLAY;
            } else if (req == REQ_SETVOLUME_EVENT) {
                // Sends the tracked volumes, which soundSetVolume sets just before this request.
                mPlayer.setVolume(getCurrentLeftVolume(), getCurrentRightVolume());
            } else {
                GLog.d("MP", "Error: unknown event, msg:" + req);
            }
        }
    }
    
    public boolean setUp(Context context, int resourceID, String fname) {
        boolean result = false;
        // Resource IDs of 0 or less are refused without touching the current player.
        if (resourceID <= 0) {
            GLog.w(TAG, "ResourceID : " + resourceID + " : " + fname + " : incorrect.");
        } else {
            // MediaPlayer.create returns an already prepared player, so no prepare call is made
            // here. Its result is stored before the check, so a failed create leaves mPlayer null
            // with the status unchanged.
            setMediaPlayer(MediaPlayer.create(context, resourceID));
            // create returns null for a resource that cannot be played.
            if (mPlayer == null) {
                return result;
            }
            setPlayingFileName(fname);
            // On a player error the player is released and mPlayer cleared, so later requests are
            // ignored. The listener gets the channel and the parameter object refreshed by
            // storeSoundParameter. Returning false lets MediaPlayer go on to call any completion
            // listener.
            mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    mp.release();
                    mPlayer = null;
                    if (mListener != null) {
                        storeSoundParameter();
                        mListener.onError(what, extra, mChannel, mParameter);
                    }
                    GLog.w(TAG, "MediaPlayer Error : [ " + what + ", " + extra + " ] " + mPlayingFileName);
                    return false;
                }
            });
            mStatus = SM_STATE_READY;
            result = true;
        }
        return result;
    }
    
    public boolean setUp(Context context, Uri targetUri, String fname) {
        boolean result = false;
        if (targetUri == null) {
            GLog.w(TAG, "uri is null");
        } else {
            // The player is built and prepared locally and only installed in mPlayer once prepare
            // succeeds. A failure at any step releases the new player, returns false and leaves
            // the previous player and status as they were.
            MediaPlayer mp = null;
            try {
                mp = new MediaPlayer();
                // Same error handling as in the resource overload.
                mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        mp.release();
                        mPlayer = null;
                        if (mListener != null) {
                            storeSoundParameter();
                            mListener.onError(what, extra, mChannel, mParameter);
                        }
                        GLog.w(TAG, "MediaPlayer Error : [ " + what + ", " + extra + " ] " + mPlayingFileName);
                        return false;
                    }
                });
                mp.setDataSource(context, targetUri);
            } catch (Exception e) {
                GLog.printStackTrace(TAG, e);
                if (mp != null) {
                    mp.release();
                }
                return result;
            }
            
            try {
                // prepare is synchronous and blocks the caller until the source is ready to play.
                mp.prepare();
            } catch (Exception e) {
                GLog.printStackTrace(TAG, e);
                mp.release();
                return result;
            }
            
            setMediaPlayer(mp);
            setPlayingFileName(fname);
            mStatus = SM_STATE_READY;
            result = true;
        }
        return result;
    }
    
    public boolean setUp(Context context, File targetFile, String fname) {
        boolean result = false;
        if (targetFile == null) {
            GLog.w(TAG, "file is null");
        } else {
            // Same flow as the Uri overload, except that the source is passed to the player as a
            // file descriptor.
            MediaPlayer mp = null;
            FileInputStream in = null;
            
            try {
                in = new FileInputStream(targetFile);
                mp = new MediaPlayer();
                mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        mp.release();
                        mPlayer = null;
                        if (mListener != null) {
                            storeSoundParameter();
                            mListener.onError(what, extra, mChannel, mParameter);
                        }
                        GLog.w(TAG, "MediaPlayer Error : [ " + what + ", " + extra + " ] " + mPlayingFileName);
                        return false;
                    }
                });
                mp.setDataSource(in.getFD());
                // The stream is closed as soon as setDataSource has taken the descriptor, before
                // prepare. On any failure the stream is closed quietly and the new player
                // released.
                in.close();
            } catch (Exception e) {
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception ee) {
                    }
                }
                if (mp != null) {
                    mp.release();
                }
                GLog.printStackTrace(TAG, e);
                return result;
            }
            
            try {
                mp.prepare();
            } catch (Exception e) {
                GLog.printStackTrace(TAG, e);
                mp.release();
                return result;
            }
            
            setMediaPlayer(mp);
            setPlayingFileName(fname);
            mStatus = SM_STATE_READY;
            result = true;
        }
        return result;
    }
    
    private void setPlayingFileName(String fname) {
        mPlayingFileName = fname;
    }
    
    private void setMediaPlayer(MediaPlayer mp) {
        mPlayer = mp;
    }
    
    protected MediaPlayer getMediaPlayer() {
        return mPlayer;
    }
    
    /**
     * param must not be null. Its single volume becomes both fade-in targets, while the current
     * volumes stay unchanged until soundSetVolume or a fade. The channel is reported back
     * in onError.
     */
    protected void setSoundParameter(final WebAppSoundParameter param, final int channel) {
        mParameter = param;
        mFadeInTargetRightVolume = mParameter.volume;
        mFadeInTargetLeftVolume = mParameter.volume;
        mLoopCount = mParameter.loop;
        mFadeInDuration = mParameter.fadeIn;
        mFadeOutDuration = mParameter.fadeOut;
        mPlayingFileName = mParameter.name;
        mPriority = mParameter.priority;
        mType = mParameter.type;
        mChannel = channel;
        mCategory = mParameter.category;
    }
    
    /**
     * Copies the live settings back so onError reports what was in effect, including changes made
     * through setLoopCount or the fade setters. The right fade-in target stands for the volume;
     * channel, action and duration are not written.
     */
    protected void storeSoundParameter() {
        mParameter.volume = mFadeInTargetRightVolume;
        mParameter.loop = mLoopCount;
        mParameter.fadeIn = mFadeInDuration;
        mParameter.fadeOut = mFadeOutDuration;
        mParameter.name = mPlayingFileName;
        mParameter.priority = mPriority;
        mParameter.type = mType;
        mParameter.category = mCategory;
    }
    
    
    protected String getPlayingFileName() {
        return mPlayingFileName;
    }
    
    protected void soundPlay() {
        // Needs a player from a successful setUp, because mPlayer is used here before
        // handleRequest's null check. Any count other than -1 plays the sound 1 + count times.
        // With 2, the first two completions raise the counter to 1 and 2 and restart from 0, and
        // the third finds 2 <= 2 and stops. A count of 0, or one below -1, plays once.
        if (-1 == getLoopCount()) {
            mPlayer.setLooping(true);
        } else {
            mCurrentLoopCount = 0;
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) {
                    if (getLoopCount() <= getCurrentLoopCount()) {
                        // Stopping here releases the player and reports REQ_STOP_EVENT to the
                        // listener.
                        soundStop();
                    } else {
                        addCurrentLoopCount();
                        mp.seekTo(0);
                        mp.start();
                    }
                }
            });
        }
        
        handleRequest(REQ_START_EVENT);
    }
    
    protected void soundPause() {
        handleRequest(REQ_PAUSE_EVENT);
    }
    
    protected void soundResume() {
        handleRequest(REQ_RESUME_EVENT);
    }
    
    protected void soundFadeIn() {
        handleRequest(REQ_FADEIN_EVENT);
    }
    
    protected void soundStop() {
        handleRequest(REQ_STOP_EVENT);
    }
    
    protected void soundFadeOut() {
        handleRequest(REQ_FADEOUT_EVENT);
    }
    
    /**
     * Sets the tracked volumes and applies them at once; the fade-in targets stay unchanged.
     */
    protected void soundSetVolume(float left, float right) {
        setCurrentRightVolume(right);
        setCurrentLeftVolume(left);
        handleRequest(REQ_SETVOLUME_EVENT);
    }
    
    protected void soundSetVolume() {
        // Applies the parameter's single volume to both channels.
        setCurrentRightVolume(mParameter.volume);
        setCurrentLeftVolume(mParameter.volume);
        handleRequest(REQ_SETVOLUME_EVENT);
    }
    
    protected void soundSetFadeInTargetVolume(float left, float right) {
        // Only stored; it takes effect on the next soundFadeIn.
        mFadeInTargetLeftVolume = left;
        mFadeInTargetRightVolume = right;
    }
    
    protected void setLoopCount(int loopCount) {
        mLoopCount = loopCount;
    }
    
    protected void setFadeInDuration(float duration) {
        mFadeInDuration = duration;
    }
    
    protected void setFadeOutDuration(float duration) {
        mFadeOutDuration = duration;
    }
    
    protected float getCurrentRightVolume() {
        return mCurrentRightVolume;
    }
    
    protected float getCurrentLeftVolume() {
        return mCurrentLeftVolume;
    }
    
    protected void setSoundManagerListener(SoundManagerListener listener) {
        mListener = listener;
    }
    
    
    protected int getStatus() {
        return mStatus;
    }
    
    protected int getPriority() {
        return mPriority;
    }
    
    protected String getType() {
        return mType;
    }
    
    protected String getCategory() {
        return mCategory;
    }
    
    protected int getLoopCount() {
        return mLoopCount;
    }
    
    protected float getFadeOutDuration() {
        return mFadeOutDuration;
    }
    
    protected float getFadeInDuration() {
        return mFadeInDuration;
    }
    
    protected void setCurrentRightVolume(float vol) {
        mCurrentRightVolume = vol;
    }
    
    protected void setCurrentLeftVolume(float vol) {
        mCurrentLeftVolume = vol;
    }
    
    protected float getFadeInTargetLeftVolume() {
        return mFadeInTargetLeftVolume;
    }
    
    protected float getFadeInTargetRightVolume() {
        return mFadeInTargetRightVolume;
    }
    
    private void addCurrentLoopCount() {
        mCurrentLoopCount++;
    }
    
    protected int getCurrentLoopCount() {
        return mCurrentLoopCount;
    }
    
    protected void debugSoundManager() {
        GLog.d(TAG, "status:" + mStatus +
                "/name:" + mPlayingFileName +
                "/type:" + mType +
                "/Rv:" + mCurrentRightVolume +
                "/Lv:" + mCurrentLeftVolume +
                "/fadeIn:" + mFadeInDuration +
                "/fadeOut:" + mFadeOutDuration +
                "/category:" + mCategory +
                "/priority:" + mPriority +
                "/loop:" + mLoopCount);
    }
    
    protected void getLock() {
        // A plain flag for callers. Nothing in this class reads it before acting, and it does no
        // thread synchronization.
        isLock = true;
    }
    
    protected void releaseLock() {
        isLock = false;
    }
    
    protected boolean isLock() {
        return isLock;
    }
    
    /**
     * onEventFinished gets one of the REQ codes 1 to 4 with the playing name. onError gets
     * MediaPlayer's what and extra codes, the channel from setSoundParameter and the parameter
     * object after storeSoundParameter has filled it.
     */
    public static interface SoundManagerListener {
        public void onError(int what, int sub, int channel, final WebAppSoundParameter param);
        public void onEventFinished(int event, String fileName);
    }
}
