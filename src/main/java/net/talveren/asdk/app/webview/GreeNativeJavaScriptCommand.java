/*
 * Receives calls from page JavaScript and routes them to native helpers. command parses the JSON
 * parameters and picks a controller by name. The resource and sound controllers are handed this
 * object and answer through doCallback. Malformed JSON and unknown names are answered here with an
 * NG result. Sound names are resolved through the current resource controller, and sound intents
 * reach the sound controller through a broadcast receiver. The owner must pass on the lifecycle:
 * onPause and onResume go to the sound controller and to the GL view once it exists, and onDestroy
 * unregisters the receiver. The LWF methods use a renderer made on the JavaScript thread.
 */
package net.talveren.asdk.app.webview;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;

import net.talveren.asdk.api.resource.ResourceManager;
import net.talveren.asdk.app.webview.lwf.GLRenderer;
import net.talveren.asdk.core.Core;
import net.talveren.asdk.core.GLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The page's "GreeNative" object.
 * GreeNative.command(name, paramsJson, index): resource commands go to WebAppResourceController,
 * sound commands to WebAppSoundController; each reply comes back through doCallback as
 * GreeNativeCallback(index, result) in the page. GreeNative.useNativeLWF() puts a GLSurfaceView
 * with a GLRenderer behind the WebAppView in its FrameLayout; the LWF methods below pass the page's
 * calls on to that renderer.
 */
public class GreeNativeJavaScriptCommand {
    private static final String TAG = "GreeNativeJavaScriptCommand";

    private Context mContext = null;
    private WebAppView mWebView = null;
    private WebAppResourceController mResourceController = null;
    private WebAppSoundController mSoundController = null;
    private BroadcastReceiver mReceiver = null;
    /**
     * Set only on the UI thread once the view is in the layout; until then onPause and onResume
     * skip it.
     */
    private GLSurfaceView mGLSurfaceView = null;
    /**
     * Volatile because useNativeLWF writes it on the thread WebView uses for JavaScript calls, and
     * every LWF method reads it there.
     */
    private volatile GLRenderer mRenderer = null;

    public GreeNativeJavaScriptCommand(Context context, WebAppView webView) {
        mContext = context;
        mWebView = webView;
        mResourceController = new WebAppResourceController(context, null);
        // The callback reads the mResourceController field on each call, so after
        // setResourceManager swaps the controller, sounds are resolved through the new one.
        mSoundController = new WebAppSoundController(context, new WebAppSoundController.WebAppSoundManagerCallback() {
            public Uri getUri(String name) {
                return mResourceController.getUri(name);
            }
        });
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                mSoundController.onSoundIntent(intent.getAction());
            }
        };
        // Registered for the object's lifetime; onDestroy is the one place it is unregistered, so
        // the owner must call onDestroy exactly once.
        mContext.registerReceiver(mReceiver, WebAppInfo.getSoundIntentFilter());
    }

    public void setResourceManager(ResourceManager manager) {
        // Replaces the controller with a new one for this manager; the old controller is dropped.
        mResourceController = new WebAppResourceController(mContext, manager);
    }

    /**
     * A command from the page.
     *
     * @param cmd command name
     * @param params parameters as JSON text
     * @param index the page's callback index, passed back with the reply
     */
    @JavascriptInterface
    public void command(String cmd, String params, int index) {
        JSONObject json;
        try {
            // Null or empty params become an empty object, so commands without parameters still
            // reach their controller.
            json = (params == null || params.length() == 0) ? new JSONObject() : new JSONObject(params);
        } catch (JSONException e) {
            // Unparsable JSON is answered at once with INVALID_PARAMETER and reaches no
            // controller.
            doCallback(index, result(WebAppJavaScriptResultUtil.STATUS_INVALID_PARAMETER));
            return;
        }
        if (cmd.equals("startDownload") || cmd.equals("getResourceStatus") || cmd.equals("getResourceStatusAll")
                || cmd.equals("removeDownloadFile") || cmd.equals("removeDownloadFileAll")) {
            // Controllers get this object so that they can answer the same index through
            // doCallback.
            mResourceController.onResourceCommand(cmd, json, index, this);
        } else if (cmd.equals("playBGM") || cmd.equals("playSE") || cmd.equals("stopBGM") || cmd.equals("stopSE")) {
            mSoundController.onSoundCommand(cmd, json, index, this);
        } else if (cmd.equals("getSoundConfig")) {
            mSoundController.onGetSoundConfig(cmd, json, index, this);
        } else if (cmd.equals("setSoundConfig")) {
            mSoundController.onSetSoundConfig(cmd, json, index, this);
        } else {
            GLog.w(TAG, "unknown command : " + cmd);
            // An unknown name is still answered, so the page gets a reply for its index.
            doCallback(index, result(WebAppJavaScriptResultUtil.STATUS_OTHER_ERROR));
        }
    }

    /** Sends a reply to the page, on the main thread. */
    public void doCallback(final int index, final JSONObject res) {
        // loadUrl is called on the main thread, whatever thread the reply comes from.
        Core.runOnUiThread(new Runnable() {
            public void run() {
                // For index 3 this loads javascript:try{GreeNativeCallback(3, {...})}catch(e){};
                // the try/catch keeps a page without GreeNativeCallback from raising an error.
                mWebView.loadUrl(String.format("javascript:try{GreeNativeCallback(%d, %s)}catch(e){}", index, res.toString()));
            }
        });
    }

    private JSONObject result(int status) {
        JSONObject ret = new JSONObject();
        try {
            // Always NG: this helper builds only the failure replies made here.
            ret.put(WebAppJavaScriptResultUtil.KEY_RESULT, WebAppJavaScriptResultUtil.RESULT_NG);
            ret.put(WebAppJavaScriptResultUtil.KEY_STATUS, status);
        } catch (JSONException e) {
            GLog.e(TAG, "never reach");
        }
        return ret;
    }

    public void onPause() {
        mSoundController.onSoundPause();
        if (mGLSurfaceView != null) {
            mGLSurfaceView.onPause();
        }
    }

    public void onResume() {
        mSoundController.onSoundResume();
        if (mGLSurfaceView != null) {
            mGLSurfaceView.onResume();
        }
    }

    public void onDestroy() {
        // Must be paired with the registration in the constructor; a second call would find no
        // receiver to unregister.
        mContext.unregisterReceiver(mReceiver);
    }

    public void onWindowFocus(boolean hasFocus) {
        mSoundController.onWindowFocus(hasFocus);
    }

    // LWF

    /**
     * The page asks for native LWF drawing: a GLSurfaceView goes behind the WebAppView. The renderer
     * is made on the calling thread, so the page's LWF calls right after this one reach it; only
     * adding the view waits for the UI thread.
     */
    @JavascriptInterface
    public void useNativeLWF() {
        // A second call does nothing once a renderer exists, so only one GL view is ever added.
        if (mRenderer != null) {
            return;
        }
        final GLSurfaceView view = new GLSurfaceView(mContext);
        GLRenderer renderer = new GLRenderer(view, mContext.getAssets(), new Handler(Looper.getMainLooper()), mWebView);
        view.setRenderer(renderer);
        // With RENDERMODE_WHEN_DIRTY the view draws a frame only when a render is requested, not
        // continuously.
        view.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        mRenderer = renderer;
        Core.runOnUiThread(new Runnable() {
            public void run() {
                ((FrameLayout) mWebView.getParent()).addView(view, 0);
                mGLSurfaceView = view;
            }
        });
    }

    @JavascriptInterface
    public int getLoadTextureId() {
        // The id getters return -1 until useNativeLWF has made a renderer.
        return mRenderer == null ? -1 : mRenderer.getLoadTextureId();
    }

    @JavascriptInterface
    public int getTextureId() {
        return mRenderer == null ? -1 : mRenderer.getTextureId();
    }

    @JavascriptInterface
    public int getBufferId() {
        return mRenderer == null ? -1 : mRenderer.getBufferId();
    }

    /**
     * This and the void LWF methods after it pass their arguments unchanged to the renderer on the
     * calling JavaScript thread, and do nothing before useNativeLWF.
     */
    @JavascriptInterface
    public void setColorMap(int loadTextureId, int textureId, int tw, int th, String op, String rgba, int rotated, float u, float v, float w, float h, float x, float y) {
        if (mRenderer != null) {
            mRenderer.setColorMap(loadTextureId, textureId, tw, th, op, rgba, rotated, u, v, w, h, x, y);
        }
    }

    @JavascriptInterface
    public void loadTexture(int loadTextureId, int textureId, String href, String imageUrl, String alphaUrl) {
        if (mRenderer != null) {
            mRenderer.loadTexture(loadTextureId, textureId, href, imageUrl, alphaUrl);
        }
    }

    @JavascriptInterface
    public void createTexture(int textureId, int w, int h) {
        if (mRenderer != null) {
            mRenderer.createTexture(textureId, w, h);
        }
    }

    @JavascriptInterface
    public void beginDrawText(int textureId, float w, float h, float fontHeight, float leftMargin, float rightMargin, int align) {
        if (mRenderer != null) {
            mRenderer.beginDrawText(textureId, w, h, fontHeight, leftMargin, rightMargin, align);
        }
    }

    @JavascriptInterface
    public int measureText(int textureId, String value) {
        // Without a renderer this returns Integer.MAX_VALUE in place of a measured width.
        return mRenderer == null ? Integer.MAX_VALUE : mRenderer.measureText(textureId, value);
    }

    @JavascriptInterface
    public void drawText(int textureId, String value, float y, int fillColor, int strokeColor, float lineWidth, int shadowColor, float offsetX, float offsetY, float blur) {
        if (mRenderer != null) {
            mRenderer.drawText(textureId, value, y, fillColor, strokeColor, lineWidth, shadowColor, offsetX, offsetY, blur);
        }
    }

    @JavascriptInterface
    public void endDrawText(int textureId) {
        if (mRenderer != null) {
            mRenderer.endDrawText(textureId);
        }
    }

    @JavascriptInterface
    public void deleteTexture(int textureId) {
        if (mRenderer != null) {
            mRenderer.deleteTexture(textureId);
        }
    }

    @JavascriptInterface
    public void createBuffer(int bufferId, int textureId, float cx, float cy, float w, float h) {
        if (mRenderer != null) {
            mRenderer.createBuffer(bufferId, textureId, cx, cy, w, h);
        }
    }

    @JavascriptInterface
    public void deleteBuffer(int bufferId) {
        if (mRenderer != null) {
            mRenderer.deleteBuffer(bufferId);
        }
    }

    @JavascriptInterface
    public void viewport(int x, int y, int w, int h) {
        if (mRenderer != null) {
            mRenderer.viewport(x, y, w, h);
        }
    }

    @JavascriptInterface
    public void clearColor(float r, float g, float b, float a) {
        if (mRenderer != null) {
            mRenderer.clearColor(r, g, b, a);
        }
    }

    @JavascriptInterface
    public void clear() {
        if (mRenderer != null) {
            mRenderer.clear();
        }
    }

    @JavascriptInterface
    public void draw(int textureId, int bufferId, int blendMode, int maskMode, float alpha, float scaleX, float scaleY, float skew0, float skew1, float translationX, float translationY) {
        if (mRenderer != null) {
            mRenderer.draw(textureId, bufferId, blendMode, maskMode, alpha, scaleX, scaleY, skew0, skew1, translationX, translationY);
        }
    }

    @JavascriptInterface
    public void render() {
        if (mRenderer != null) {
            mRenderer.render();
        }
    }

    @JavascriptInterface
    public void release() {
        if (mRenderer != null) {
            mRenderer.release();
        }
    }

    @JavascriptInterface
    public void purge() {
        if (mRenderer != null) {
            mRenderer.purge();
        }
    }

    @JavascriptInterface
    public void bringNativeLWFToFront() {
        if (mRenderer != null) {
            mRenderer.bringNativeLWFToFront();
        }
    }

    @JavascriptInterface
    public void bringWebViewToFront() {
        if (mRenderer != null) {
            mRenderer.bringWebViewToFront();
        }
    }
}
