/*
 * Renders textures and quads with OpenGL ES 1.x for a web view's script side, which calls the
 * public methods to create textures and buffers, draw text, queue draws and flush frames. Callers
 * queue Command objects under this object's lock, and onDrawFrame replays them on the GL thread.
 * mCommands runs once and is cleared, while mRenderCommands is replayed on every frame until
 * render() or purge() replaces it. Images are fetched on the least-busy of six background
 * contexts, then decoded, padded to power-of-two sizes and colour-tinted on one more context.
 * Results go back to the script by loadUrl calls posted to the UI handler.
 */
package net.talveren.asdk.app.webview.lwf;

import android.content.ContentResolver;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.widget.FrameLayout;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11ExtensionPack;

import net.talveren.asdk.app.webview.WebAppView;

public class GLRenderer implements GLSurfaceView.Renderer
{
    AssetManager mAssetManager;
    Handler mUIHandler;
    WebAppView mWebView;
    GLSurfaceView mGLSurfaceView;

    boolean mZOrderOnTop;
    /**
     * Serves both as the BufferedInputStream size for network reads and as the chunk size of
     * readAll.
     */
    static int sStreamBuffer = 16 * 1024;
    /**
     * Number of fetch contexts that loadTexture balances over; the image-decoding context gets the
     * next index after them.
     */
    static int sBGConcurrents = 6;
    BGThreadContext[] mBGThreadContexts;
    BGThreadContext mImageBGThread;
    /**
     * URLs with this prefix skip base-URL resolution in getUrl and are opened through the
     * ContentResolver in openStream.
     */
    static String sContentUrl = "content:";
    public int mSurfaceWidth;
    public int mSurfaceHeight;
    /**
     * These id counters are post-incremented without the lock, so each sequence starts at 0.
     */
    int mBufferIdIndex;
    int mTextureIdIndex;
    int mLoadTextureIdIndex;
    /**
     * Reset to -1 at the start of every frame.
     */
    public int mLastNativeTexture;

    /**
     * One-shot commands: executed once by the next onDrawFrame and then cleared. The loader
     * threads and the public creation methods append to it under the lock.
     */
    ArrayList<Command> mCommands = new ArrayList<Command>();
    /**
     * Deletions are held here until render() appends them to mCommands, so they run after
     * everything already queued.
     */
    ArrayList<Command> mDeleteCommands = new ArrayList<Command>();
    /**
     * The frame being built by clearColor, clear and draw; it only reaches the GL thread when
     * render() swaps it into mRenderCommands.
     */
    ArrayList<Command> mDrawCommands = new ArrayList<Command>();
    /**
     * Replayed on every onDrawFrame without being cleared, so the last submitted frame is redrawn
     * until the next render() or purge().
     */
    ArrayList<Command> mRenderCommands = new ArrayList<Command>();
    /**
     * Colour variants keyed by loadTextureId. Their order matters because a cache hit pairs them
     * by position with the cached textures after index 0.
     */
    Hashtable<Integer, ArrayList<ColorInfo>> mColorMap = new Hashtable<Integer, ArrayList<ColorInfo>>();
    /**
     * A texture id's presence here is what the background loader checks before queueing an upload;
     * getTextureId registers an empty placeholder.
     */
    public HashMap<Integer, Texture> mTextureMap = new HashMap<Integer, Texture>();
    public HashMap<Integer, Buffer> mBufferMap = new HashMap<Integer, Buffer>();
    /**
     * Keyed by the resolved image URL string. loadTextureOnBGThread expects the base texture at
     * index 0 and then one texture per colour entry, in mColorMap order.
     */
    public HashMap<String, ArrayList<Texture>> mCache = new HashMap<String, ArrayList<Texture>>();

    /**
     * Used as the source blend factor when renderMask copies the layer texture into the mask
     * framebuffer.
     */
    public int mSrcFactor;
    public int mMaskIndexBuffer;
    public int mMaskVertexBuffer;
    public int mMaskUVBuffer;
    public int mMaskWidth;
    public int mMaskHeight;
    public BlendMode mBlendMode = BlendMode.NORMAL;
    public MaskMode mMaskMode = MaskMode.NORMAL;
    public boolean mMasked = false;
    /**
     * -1 means the mask resources do not exist; generateMask and deleteMask test mMaskTexture for
     * that.
     */
    public int mMaskTexture = -1;
    public int mLayerTexture = -1;
    public int mMaskFrameBuffer = -1;
    public int mLayerFrameBuffer = -1;

    public Viewport mViewport = new Viewport(0, 0, 0, 0);

    static public enum BlendMode {
        NORMAL,
        ADD,
    }

    static public enum MaskMode {
        NORMAL,
        ERASE,
        LAYER,
        MASK,
    }

    /**
     * Builds fetch contexts 0 to 5 and the image context with index 6. The GL view starts behind
     * the web view, so clears are opaque.
     */
    public GLRenderer(GLSurfaceView glSurfaceView, AssetManager assetManager, Handler uiHandler, WebAppView webView) {
        mGLSurfaceView = glSurfaceView;
        mAssetManager = assetManager;
        mUIHandler = uiHandler;
        mWebView = webView;
        mZOrderOnTop = false;

        mBGThreadContexts = new BGThreadContext[sBGConcurrents];
        for (int i = 0; i < sBGConcurrents; i++) {
            mBGThreadContexts[i] = new BGThreadContext(i);
        }
        mImageBGThread = new BGThreadContext(sBGConcurrents);
    }


    // GLSurfaceView.Renderer
    //
    public void onDrawFrame(GL10 gl) {
        // GL_SCISSOR_TEST stays enabled, and glClear only touches the scissor box, so the box is
        // reset to the whole surface before clearing.
        gl.glScissor(0, 0, mSurfaceWidth, mSurfaceHeight);
        // When the GL surface sits on top, clearing to alpha 0 lets the web view beneath show
        // through; otherwise the clear is opaque black.
        gl.glClearColor(0.0f, 0.0f, 0.0f, mZOrderOnTop ? 0.0f : 1.0f);
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
        // Per-frame state: commands executed below may set mMasked and change mMaskMode, and the
        // check after the loop reads them.
        mLastNativeTexture = -1;
        mMasked = false;

        // The lock is held for the whole replay so no other thread can append to or swap these
        // lists while they are iterated.
        synchronized (this) {
            for (Command c : mCommands) {
                c.Exec(gl, this);
            }
            mCommands.clear();

            for (Command c : mRenderCommands) {
                c.Exec(gl, this);
            }
        }

        // If the frame ended inside a mask mode, a LAYER frame that drew masked content is
        // composited; any other mode just returns to the default framebuffer. The mode is then
        // reset for the next frame.
        if (mMaskMode != MaskMode.NORMAL) {
            GL11ExtensionPack glext = (GL11ExtensionPack) gl;

            if (mMaskMode == MaskMode.LAYER && mMasked) {
                renderMask(gl);
            } else {
                glext.glBindFramebufferOES(GL11ExtensionPack.GL_FRAMEBUFFER_OES, 0);
            }

            mMaskMode = MaskMode.NORMAL;
        }
    }

    /**
     * These sizes feed the per-frame scissor box, the mask texture size and the viewport queued by
     * purge().
     */
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        mSurfaceWidth = width;
        mSurfaceHeight = height;
    }

    /**
     * Fixed-function state is set once per GL context. Vertex and texture-coordinate arrays stay
     * enabled for every later draw, including renderMask.
     */
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        gl.glEnable(GL10.GL_BLEND);
        gl.glDisable(GL10.GL_DEPTH_TEST);
        gl.glDisable(GL10.GL_DITHER);
        gl.glDisable(GL10.GL_LIGHTING);
        gl.glEnable(GL10.GL_SCISSOR_TEST);
        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glMatrixMode(GL10.GL_TEXTURE);
        gl.glLoadIdentity();
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glClearColor(0.0f, 0.0f, 0.0f, mZOrderOnTop ? 0.0f : 1.0f);
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
    }


    // for MASK
    //
    void generateMask(GL10 gl10) {
        // Runs only while no mask exists, so calling it again is a no-op until deleteMask.
        if (mMaskTexture == -1) {
            GL11 gl = (GL11)gl10;
            GL11ExtensionPack glext = (GL11ExtensionPack) gl;

            // Both sides are rounded up to a power of two, at least 8. For a 720x1280 surface the
            // loops reach 1024x2048.
            mMaskWidth = 8;
            while (mMaskWidth < mSurfaceWidth) {
                mMaskWidth <<= 1;
            }
            mMaskHeight = 8;
            while (mMaskHeight < mSurfaceHeight) {
                mMaskHeight <<= 1;
            }

            // Two render targets: index 0 is the mask and index 1 is the layer. Each is attached
            // below to the framebuffer at the same index.
            int[] textures = new int[2];
            gl.glGenTextures(2, textures, 0);
            mMaskTexture = textures[0];
            mLayerTexture = textures[1];

            int[] frameBuffers = new int[2];
            glext.glGenFramebuffersOES(2, frameBuffers, 0);
            mMaskFrameBuffer = frameBuffers[0];
            mLayerFrameBuffer = frameBuffers[1];
            for (int i = 0; i < 2; i++) {
                int t = textures[i];
                gl.glBindTexture(GL11.GL_TEXTURE_2D, t);
                // Passing null allocates storage for the full power-of-two size without uploading
                // pixels.
                gl.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA, mMaskWidth, mMaskHeight, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, null);
                gl.glTexParameterf(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
                gl.glTexParameterf(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
                gl.glTexParameterx(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL11.GL_CLAMP_TO_EDGE);
                gl.glTexParameterx(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL11.GL_CLAMP_TO_EDGE);
                gl.glBindTexture(GL11.GL_TEXTURE_2D, 0);

                int f = frameBuffers[i];
                glext.glBindFramebufferOES(GL11ExtensionPack.GL_FRAMEBUFFER_OES, f);
                glext.glFramebufferTexture2DOES(GL11ExtensionPack.GL_FRAMEBUFFER_OES, GL11ExtensionPack.GL_COLOR_ATTACHMENT0_OES, GL11.GL_TEXTURE_2D, t, 0);
                // Rebinding framebuffer 0 keeps later drawing on the screen until a command
                // selects a mask target.
                glext.glBindFramebufferOES(GL11ExtensionPack.GL_FRAMEBUFFER_OES, 0);
            }

            int[] b = new int[3];
            gl.glGenBuffers(3, b, 0);
            mMaskVertexBuffer = b[0];
            mMaskUVBuffer = b[1];
            mMaskIndexBuffer = b[2];

            // A quad covering the whole power-of-two size in pixels, in triangle-strip order. Its
            // 12 floats of 4 bytes give the 48 bytes uploaded below.
            float[] vec = {
                mMaskWidth, mMaskHeight, 0.0f,
                mMaskWidth, 0.0f, 0.0f,
                0.0f, mMaskHeight, 0.0f,
                0.0f, 0.0f, 0.0f,
            };
            FloatBuffer buf = FloatBuffer.wrap(vec);
            gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, mMaskVertexBuffer);
            gl.glBufferData(GL11.GL_ARRAY_BUFFER, 48, buf, GL11.GL_STATIC_DRAW);

            // Texture coordinates matching the four corners above: 8 floats, or 32 bytes.
            float[] uv = {
                1.0f, 1.0f,
                1.0f, 0.0f,
                0.0f, 1.0f,
                0.0f, 0.0f,
            };
            FloatBuffer buf2 = FloatBuffer.wrap(uv);
            gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, mMaskUVBuffer);
            gl.glBufferData(GL11.GL_ARRAY_BUFFER, 32, buf2, GL11.GL_STATIC_DRAW);

            // Strip indices as unsigned bytes, matching the GL_UNSIGNED_BYTE type used by
            // renderMask.
            byte[] i = { 0, 1, 2, 3 };
            ByteBuffer ibuf = ByteBuffer.wrap(i);
            gl.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, mMaskIndexBuffer);
            gl.glBufferData(GL11.GL_ELEMENT_ARRAY_BUFFER, 4, ibuf, GL11.GL_STATIC_DRAW);
        }
    }

    void deleteMask(GL10 gl10) {
        if (mMaskTexture != -1) {
            GL11 gl = (GL11)gl10;
            GL11ExtensionPack glext = (GL11ExtensionPack) gl;

            // The ids are copied into arrays before the fields are reset to -1, so generateMask
            // sees the resources as gone and rebuilds them on its next call.
            int[] b = { mMaskVertexBuffer, mMaskUVBuffer, mMaskIndexBuffer };
            gl.glDeleteBuffers(3, b, 0);

            int[] frameBuffers = { mMaskFrameBuffer, mLayerFrameBuffer };
            mMaskFrameBuffer = -1;
            mLayerFrameBuffer = -1;
            glext.glDeleteFramebuffersOES(2, frameBuffers, 0);

            int[] textures = { mMaskTexture, mLayerTexture };
            mMaskTexture = -1;
            mLayerTexture = -1;
            gl.glDeleteTextures(2, textures, 0);
        }
    }

    /**
     * This is a two-pass composite. First the layer texture is drawn into the mask framebuffer
     * with a destination factor of zero, so the mask target ends up as the layer multiplied by
     * mSrcFactor. Then the mask texture is drawn to the screen with premultiplied-alpha blending.
     * It needs the buffers from generateMask.
     */
    public void renderMask(GL10 gl10) {
        GL11 gl = (GL11)gl10;
        GL11ExtensionPack glext = (GL11ExtensionPack) gl;

        gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
        // The model-view matrix is replaced here, and the matrix mode left by onSurfaceCreated is
        // model-view.
        gl.glLoadIdentity();
        gl.glTranslatef(0, -mSurfaceHeight, 0);
        gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, mMaskVertexBuffer);
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, 0);
        gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, mMaskUVBuffer);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, 0);
        gl.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, mMaskIndexBuffer);

        glext.glBindFramebufferOES(GL11ExtensionPack.GL_FRAMEBUFFER_OES, mMaskFrameBuffer);
        gl.glBlendFunc(mSrcFactor, GL10.GL_ZERO);
        gl.glBindTexture(GL11.GL_TEXTURE_2D, mLayerTexture);
        gl.glDrawElements(GL11.GL_TRIANGLE_STRIP, 4, GL11.GL_UNSIGNED_BYTE, 0);

        glext.glBindFramebufferOES(GL11ExtensionPack.GL_FRAMEBUFFER_OES, 0);
        gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
        gl.glBindTexture(GL11.GL_TEXTURE_2D, mMaskTexture);
        gl.glDrawElements(GL11.GL_TRIANGLE_STRIP, 4, GL11.GL_UNSIGNED_BYTE, 0);
    }


    // setColorMap() parse helper
    //
    int getHex(String str, int start, int end)
    {
        return Integer.parseInt(str.substring(start, end), 16);
    }


    // loadTexture() for BG Thread
    //
    void dispatchLoadTextureSizeCallback(final int loadTextureId, final int textureId, final int tw, final int th) {
        // Posted to the UI handler because WebView methods must run on the UI thread. Script
        // errors are caught inside the injected script, and Java exceptions are dropped.
        mUIHandler.post(new Runnable()
        {
            public void run()
            {
                try {
                    mWebView.loadUrl(String.format("javascript:try{window.LWF.ResourceCache.get().loadTextureSizeCallback(%d, %d, %d, %d)} catch(e) {}", loadTextureId, textureId, tw, th));
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * %s formats the boolean as the script literal true or false.
     */
    void dispatchLoadTextureCallback(final int loadTextureId, final boolean error) {
        mUIHandler.post(new Runnable()
        {
            public void run()
            {
                try {
                    mWebView.loadUrl(String.format("javascript:try{window.LWF.ResourceCache.get().loadTextureCallback(%d, %s)} catch(e) {}", loadTextureId, error));
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * A cached Texture object is shared under a new id and its reference count goes up. The size
     * callback reports the content size, not the padded size.
     */
    void useCachedTexture(Texture t, int loadTextureId, int textureId) {
        t.mRefCount++;
        dispatchLoadTextureSizeCallback(loadTextureId, textureId, t.mContentWidth, t.mContentHeight);
        mTextureMap.put(new Integer(textureId), t);
    }

    /**
     * A null url gives null, which loadBitmap turns into null bytes, meaning no alpha image.
     * content: URLs are parsed as they are, and other URLs are resolved against href, so a
     * relative path lands in href's directory and an absolute URL stays unchanged.
     */
    Uri getUrl(String href, String url) {
        if (url == null) {
            return null;
        } else if (url.startsWith(sContentUrl)) {
            return Uri.parse(url);
        } else {
            Uri baseUri = Uri.parse(href);
            return Uri.parse(URI.create(baseUri.toString()).resolve(url).toString());
        }
    }

    /**
     * Three sources are chosen by prefix. Android asset paths are opened through the AssetManager
     * with the prefix stripped, content: URIs go through the ContentResolver, and anything else is
     * fetched through a URL connection.
     */
    InputStream openStream(Uri uri) throws Exception {
        String assetUrl = "file:/android_asset/";
        String s = uri.toString();
        InputStream stream;

        if (s.startsWith(assetUrl)) {
            String path = s.substring(assetUrl.length(), s.length());
            stream = mAssetManager.open(path);
        } else if (s.startsWith(sContentUrl)) {
            ContentResolver contentResolver = mWebView.getContext().getContentResolver();
            stream = contentResolver.openInputStream(uri);
        } else {
            URL url = new URL(uri.toString());
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            stream = new BufferedInputStream(urlConnection.getInputStream(), sStreamBuffer);
        }

        return stream;
    }

    /**
     * Reads chunks until read returns -1. An empty stream yields a zero-length array.
     */
    byte[] readAll(InputStream stream) throws Exception {
        ByteArrayOutputStream ostream = new ByteArrayOutputStream();

        byte[] bytes = new byte[sStreamBuffer];
        while (true) {
            int len = stream.read(bytes);
            if (len < 0) {
                break;
            }
            ostream.write(bytes, 0, len);
        }

        return ostream.toByteArray();
    }

    byte[] loadBitmap(Uri uri) throws Exception {
        // A null URI means the image is not requested; it is not treated as an error.
        if (uri == null) {
            return null;
        }

        byte[] bytes = null;
        InputStream stream = null;
        // Up to 5 passes, each opening the stream for up to 100 read attempts. An OutOfMemoryError
        // triggers gc, a reopen (the failed read consumed part of the stream) and a wait that grows
        // 10, 20, ... ms, up to 50.5 s over 100 tries. Any other exception waits 1 s and reopens.
        for (int j = 0; j < 5; j++) {
            stream = openStream(uri);
            for (int i = 0; i < 100; i++) {
                try {
                    bytes = readAll(stream);
                } catch (OutOfMemoryError e) {
                    System.gc();
                    try {
                        stream.close();
                        stream = openStream(uri);
                        bytes = readAll(stream);
                    } catch (OutOfMemoryError e2) {
                        stream.close();
                        stream = openStream(uri);
                    }
                } catch (Exception e3) {
                    try {
                        Thread.sleep(1000);
                    } catch (Exception e6) {
                    }
                    // This break leaves the inner loop with bytes still null, so the outer loop
                    // closes this stream and the next pass reopens it.
                    break;
                }
                if (bytes != null) {
                    break;
                }
                try {
                    Thread.sleep((i + 1) * 10);
                    System.gc();
                } catch (Exception e5) {
                }
            }
            // Success leaves the stream open, and the close after the loop releases it.
            if (bytes != null) {
                break;
            }
            stream.close();
            stream = null;
        }

        stream.close();
        return bytes;
    }

    public int getLoadTextureId() {
        return mLoadTextureIdIndex++;
    }

    /**
     * The placeholder is registered under the lock so that the loader's existence check and
     * createTexture can find it before any upload.
     */
    public int getTextureId() {
        int textureId = mTextureIdIndex++;
        synchronized (this) {
            mTextureMap.put(new Integer(textureId), new Texture());
        }
        return textureId;
    }

    public int getBufferId() {
        return mBufferIdIndex++;
    }

    /**
     * The op string picks the parse. "rgba" reads eight hex digits including alpha, while "add"
     * and any other string read six, with alpha fixed at 255. For example, op "rgba" with
     * "ff800040" packs 0x40FF8000. An entry only takes effect if it is added before the image
     * context reads mColorMap for this loadTextureId.
     */
    public void setColorMap(int loadTextureId, int textureId, int tw, int th, String op, String rgba, int rotated, float u, float v, float w, float h, float x, float y) {
        ColorInfo.Op o;
        if (op.equals("rgba")) {
            o = ColorInfo.Op.RGBA;
        } else if (op.equals("add")) {
            o = ColorInfo.Op.ADD;
        } else {
            o = ColorInfo.Op.RGB;
        }

        int r = getHex(rgba, 0, 2);
        int g = getHex(rgba, 2, 4);
        int b = getHex(rgba, 4, 6);
        int a = 255;
        if (o == ColorInfo.Op.RGBA) {
            a = getHex(rgba, 6, 8);
        }
        int color = (a << 24) | (r << 16) | (g << 8) | b;
        ColorInfo info = new ColorInfo(textureId, tw, th, o, color, rotated != 0, u, v, w, h, x, y);

        Integer id = new Integer(loadTextureId);
        ArrayList<ColorInfo> colorInfos = mColorMap.get(id);
        if (colorInfos == null) {
            colorInfos = new ArrayList<ColorInfo>();
            mColorMap.put(id, colorInfos);
        }
        colorInfos.add(info);
    }

    Bitmap createBitmap(int w, int h, Bitmap.Config config) {
        Bitmap bitmap = null;

        // Each of the up to 100 attempts tries once, collects garbage and retries once on
        // OutOfMemoryError, then sleeps 10, 20, ... ms. That is at most 50.5 s of sleeping in
        // total, and null is returned if every attempt fails.
        for (int i = 0; i < 100; i++) {
            try {
                bitmap = Bitmap.createBitmap(w, h, config);
            } catch (OutOfMemoryError e) {
                System.gc();
                try {
                    bitmap = Bitmap.createBitmap(w, h, config);
                } catch (OutOfMemoryError e2) {
                    try {
                        Thread.sleep((i + 1) * 10);
                        System.gc();
                    } catch (Exception e0) {
                    }
                }
            }
            if (bitmap != null) {
                break;
            }
        }
        return bitmap;
    }

    /**
     * Runs on the single image context, so bitmap decoding and tinting are serialised while
     * fetches run in parallel. The base texture is queued first and its colour variants after it.
     * The completion callback goes out at the end, with err set if any exception occurred.
     */
    void generateTextureOnBGThread(final int loadTextureId, final int textureId, final String href, final Uri imageUrl, final Uri alphaUrl, byte[] bitmapBytes, byte[] alphaBytes) {
        boolean err = false;

        try {
            Bitmap bitmap = BitmapFactory.decodeByteArray(bitmapBytes, 0, bitmapBytes.length);
            Bitmap alpha = null;
            if (alphaBytes != null) {
                alpha = BitmapFactory.decodeByteArray(alphaBytes, 0, alphaBytes.length);
            }

            int tw = bitmap.getWidth();
            int th = bitmap.getHeight();
            // Reports the decoded size before padding, so the script sees the real image
            // dimensions.
            dispatchLoadTextureSizeCallback(loadTextureId, textureId, tw, th);

            // Padded to a power of two of at least 8: a 300x200 image goes onto a 512x256 bitmap,
            // drawn at the top-left.
            int w = 8;
            while (w < tw) { w <<= 1; }
            int h = 8;
            while (h < th) { h <<= 1; }

            Bitmap.Config config = bitmap.getConfig();
            // ARGB_8888 is forced when the decoder reports no config, or when an alpha image must
            // be merged, because that needs an alpha channel.
            if (config == null || alphaUrl != null) {
                config = Bitmap.Config.ARGB_8888;
            }
            Bitmap newBitmap = createBitmap(w, h, config);
            Canvas canvas = new Canvas(newBitmap);
            canvas.drawARGB(0, 0, 0, 0);
            canvas.drawBitmap(bitmap, 0, 0, null);
            if (alphaUrl != null) {
                Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
                // DST_IN keeps the image's colours and scales its alpha by the alpha image's
                // alpha. The alpha image is stretched to the unpadded image size.
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
                Rect src = new Rect(0, 0, alpha.getWidth(), alpha.getHeight());
                Rect dst = new Rect(0, 0, tw, th);
                canvas.drawBitmap(alpha, src, dst, paint);
                alpha.recycle();
            }
            bitmap.recycle();
            bitmap = newBitmap;

            synchronized (this) {
                Texture texture = mTextureMap.get(new Integer(textureId));
                // If the id was deleted or never registered, the method returns from inside the
                // try. No upload, colour variants or completion callback follow.
                if (texture == null) {
                    return;
                }
                // The padded bitmap is kept after this upload because the colour variants below
                // read from it. Its recycle is queued at the end, after all variant uploads, so in
                // mCommands it runs after them.
                mCommands.add(new CommandLoadTexture(textureId, tw, th, imageUrl.toString(), bitmap, true));
                requestRender();
            }

            Integer id = new Integer(loadTextureId);
            ArrayList<ColorInfo> colorInfos = mColorMap.get(id);
            if (colorInfos != null) {
                for (ColorInfo info : colorInfos) {
                    int ctw;
                    int cth;
                    float u;
                    float v;
                    float x;
                    float y;

                    float scale;
                    // A width of zero means the whole image. Otherwise the atlas coordinates,
                    // given for a reference width mTW, are scaled to the loaded width: mTW 1024
                    // with a 512-wide image gives scale 0.5, so a region 100 wide becomes 50.
                    if (info.mW == 0) {
                        scale = 1.0f;
                        ctw = tw;
                        cth = th;
                    } else {
                        scale = (float)tw / info.mTW;
                        ctw = (int)(info.mW * scale);
                        cth = (int)(info.mH * scale);
                    }
                    u = info.mU * scale;
                    v = info.mV * scale;
                    x = info.mX * scale;
                    y = info.mY * scale;

                    // The matrix is applied only while the source region is drawn; the tint passes
                    // reset it to identity first.
                    Matrix m = new Matrix();
                    if (info.mRotated) {
                        float[] ma = {
                            0.0f, -1.0f, 0.0f,
                            1.0f, 0.0f, 0.0f,
                            x, y, 1.0f
                        };
                        m.setValues(ma);
                    } else {
                        float[] ma = {
                            1.0f, 0.0f, 0.0f,
                            0.0f, 1.0f, 0.0f,
                            x, y,       1.0f
                        };
                        m.setValues(ma);
                    }

                    w = 8;
                    while (w < ctw) { w <<= 1; }
                    h = 8;
                    while (h < cth) { h <<= 1; }
                    newBitmap = createBitmap(w, h, Bitmap.Config.ARGB_8888);
                    canvas = new Canvas(newBitmap);
                    canvas.drawARGB(0, 0, 0, 0);
                    // Copies the scaled source region into the top-left ctw x cth of the variant
                    // bitmap.
                    Rect src = new Rect((int)u, (int)v, (int)(u + ctw), (int)(v + cth));
                    Rect dst = new Rect(0, 0, ctw, cth);
                    switch (info.mOp) {
                    case RGB:
                        canvas.setMatrix(m);
                        canvas.drawBitmap(bitmap, src, dst, null);
                        canvas.setMatrix(new Matrix());
                        // SRC_IN replaces the colour with the tint and multiplies alpha by the
                        // drawn pixels' alpha, keeping the shape. With the op's fixed alpha of
                        // 255, the shape's alpha is kept unchanged.
                        canvas.drawColor(info.mRGBA, PorterDuff.Mode.SRC_IN);
                        break;
                    case RGBA:
                        canvas.setMatrix(m);
                        canvas.drawBitmap(bitmap, src, dst, null);
                        canvas.setMatrix(new Matrix());
                        // SRC_ATOP blends the tint over the pixels by the tint's alpha and leaves
                        // the existing alpha as it is.
                        canvas.drawColor(info.mRGBA, PorterDuff.Mode.SRC_ATOP);
                        break;
                    case ADD:
                        {
                            // ADD builds a tinted copy of the shape, then adds its colour onto an
                            // untinted copy.
                            Bitmap colorBitmap = createBitmap(w, h, Bitmap.Config.ARGB_8888);
                            Canvas colorCanvas = new Canvas(colorBitmap);
                            colorCanvas.drawARGB(0, 0, 0, 0);
                            colorCanvas.setMatrix(m);
                            colorCanvas.drawBitmap(bitmap, src, dst, null);
                            colorCanvas.setMatrix(new Matrix());
                            colorCanvas.drawColor(info.mRGBA, PorterDuff.Mode.SRC_IN);
                            canvas.setMatrix(m);
                            canvas.drawBitmap(bitmap, src, dst, null);
                            // From API 11 the ADD transfer mode does the sum. Older versions add
                            // per pixel with each channel clamped at 255 (red 200 + 100 becomes
                            // 255) and keep the untinted pixel's alpha.
                            if (Build.VERSION.SDK_INT >= 11) {
                                Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
                                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.ADD));
                                canvas.drawBitmap(colorBitmap, new Matrix(), paint);
                            } else {
                                for (int y2 = 0; y2 < cth; y2++) {
                                    for (int x2 = 0; x2 < ctw; x2++) {
                                        int c1 = newBitmap.getPixel(x2, y2);
                                        int a = (c1 >> 24) & 0xff;
                                        int r = (c1 >> 16) & 0xff;
                                        int g = (c1 >> 8) & 0xff;
                                        int b = (c1 >> 0) & 0xff;
                                        int c2 = colorBitmap.getPixel(x2, y2);
                                        r = r + ((c2 >> 16) & 0xff);
                                        g = g + ((c2 >> 8) & 0xff);
                                        b = b + ((c2 >> 0) & 0xff);
                                        if (r > 255) {
                                            r = 255;
                                        }
                                        if (g > 255) {
                                            g = 255;
                                        }
                                        if (b > 255) {
                                            b = 255;
                                        }
                                        newBitmap.setPixel(x2, y2, Color.argb(a, r, g, b));
                                    }
                                }
                            }
                            colorBitmap.recycle();
                        }
                        break;
                    }

                    // Each variant reports its own texture id and the size of its unpadded region.
                    dispatchLoadTextureSizeCallback(loadTextureId, info.mTextureId, ctw, cth);
                    synchronized (this) {
                        Texture texture = mTextureMap.get(new Integer(info.mTextureId));
                        if (texture == null) {
                            newBitmap.recycle();
                            continue;
                        }
                        // Upload and recycle are appended together in that order, so the bitmap is
                        // freed only after the GL thread has uploaded it.
                        mCommands.add(new CommandLoadTexture(info.mTextureId, ctw, cth, imageUrl.toString(), newBitmap, true));
                        mCommands.add(new CommandRecycleBitmap(newBitmap));
                        requestRender();
                    }
                }
                // The colour entries are consumed, so they are not reused by a later load with the
                // same id.
                mColorMap.remove(id);
            }
            synchronized (this) {
                mCommands.add(new CommandRecycleBitmap(bitmap));
                requestRender();
            }
        } catch (Exception e) {
            Log.e("GLRenderer", "generateTexture: " + e);
            err = true;
        }

        dispatchLoadTextureCallback(loadTextureId, err);
    }

    /**
     * Runs on a fetch context. On a cache hit it pairs cached textures by position (index 0 for
     * the base, then one per colour entry), reports success and returns without fetching. On a
     * miss it downloads both images here, then hands decoding to the single image context.
     */
    void loadTextureOnBGThread(final int loadTextureId, final int textureId, final String href, final String imageUrlStr, final String alphaUrlStr) {
        try {
            Uri imageUrl = getUrl(href, imageUrlStr);
            Uri alphaUrl;

            synchronized (this) {
                ArrayList<Texture> cache = mCache.get(imageUrl.toString());
                if (cache != null) {
                    int i = 0;
                    useCachedTexture(cache.get(i++), loadTextureId, textureId);
                    Integer id = new Integer(loadTextureId);
                    ArrayList<ColorInfo> colorInfos = mColorMap.get(id);
                    if (colorInfos != null) {
                        for (ColorInfo info : colorInfos) {
                            useCachedTexture(cache.get(i++), loadTextureId, info.mTextureId);
                        }
                    }
                    dispatchLoadTextureCallback(loadTextureId, false);
                    return;
                }
            }

            alphaUrl = getUrl(href, alphaUrlStr);

            final byte[] bitmapBytes = loadBitmap(imageUrl);
            final byte[] alphaBytes = loadBitmap(alphaUrl);

            mImageBGThread.mHandler.post(new Runnable()
            {
                public void run()
                {
                    generateTextureOnBGThread(loadTextureId, textureId, href, imageUrl, alphaUrl, bitmapBytes, alphaBytes);
                }
            });
        } catch (Exception e) {
            Log.e("GLRenderer", "loadTexture: " + e);
            dispatchLoadTextureCallback(loadTextureId, true);
        }
    }

    /**
     * Picks the fetch context with the fewest pending jobs. Because the test is strict less-than,
     * ties go to the lowest index: with counts 2, 1, 1, 0, 0, 0 it picks index 3. The count rises
     * under the lock before the post and falls after the fetch, so it covers queued and running
     * fetches but not decode work.
     */
    public void loadTexture(final int loadTextureId, final int textureId, final String href, final String imageUrlStr, final String alphaUrlStr) {
        int counts = Integer.MAX_VALUE;
        int id = 0;
        synchronized (this) {
            for (int i = 0; i < sBGConcurrents; i++) {
                if (mBGThreadContexts[i].mCounts < counts) {
                    counts = mBGThreadContexts[i].mCounts;
                    id = i;
                }
            }
            mBGThreadContexts[id].mCounts++;
        }

        final int cid = id;
        mBGThreadContexts[cid].mHandler.post(new Runnable()
        {
            public void run()
            {
                loadTextureOnBGThread(loadTextureId, textureId, href, imageUrlStr, alphaUrlStr);
                synchronized (GLRenderer.this) {
                    mBGThreadContexts[cid].mCounts--;
                }
            }
        });
    }


    // other texture helpers
    //
    public void createTexture(int textureId, int w, int h) {
        // Records the size on the placeholder and queues the GL-side creation. An unknown id is
        // ignored.
        synchronized (this) {
            Texture texture = mTextureMap.get(new Integer(textureId));
            if (texture != null) {
                texture.mWidth = w;
                texture.mHeight = h;
                texture.mContentWidth = w;
                texture.mContentHeight = h;
                mCommands.add(new CommandCreateTexture(textureId));
            }
        }
    }

    /**
     * Prepares the text canvas. The bitmap uses the texture's mWidth and mHeight as set earlier,
     * for example by createTexture, while w and h only set the content area used for alignment.
     * Align code 1 is centre, 2 is right and anything else is left. drawText and measureText need
     * the Paint created here.
     */
    public void beginDrawText(int textureId, float w, float h, float fontHeight, float leftMargin, float rightMargin, int align) {
        Texture texture;
        synchronized (this) {
            texture = mTextureMap.get(new Integer(textureId));
        }
        if (texture == null) {
            return;
        }

        texture.mContentWidth = (int)w;
        texture.mContentHeight = (int)h;
        texture.mLeftMargin = leftMargin;
        texture.mRightMargin = rightMargin;
        switch (align) {
        case 1:
            texture.mAlign = Texture.Align.CENTER;
            break;
        case 2:
            texture.mAlign = Texture.Align.RIGHT;
            break;
        default:
            texture.mAlign = Texture.Align.LEFT;
            break;
        }

        texture.mBitmap = Bitmap.createBitmap((int)texture.mWidth, (int)texture.mHeight, Bitmap.Config.ARGB_8888);
        texture.mCanvas = new Canvas(texture.mBitmap);
        texture.mCanvas.drawARGB(0, 0, 0, 0);

        texture.mPaint = new Paint(Paint.LINEAR_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        texture.mPaint.setTextSize(fontHeight);
    }

    public int measureText(int textureId, String value) {
        synchronized (this) {
            Texture texture = mTextureMap.get(new Integer(textureId));
            if (texture == null) {
                // A missing texture measures as Integer.MAX_VALUE, which is larger than any real
                // width.
                return Integer.MAX_VALUE;
            }
            return (int)texture.mPaint.measureText(value);
        }
    }

    public void drawText(int textureId, String value, float y, int fillColor, int strokeColor, float lineWidth, int shadowColor, float offsetX, float offsetY, float blur) {
        synchronized (this) {
            Texture texture = mTextureMap.get(new Integer(textureId));
            if (texture == null) {
                return;
            }

            if (texture.mPaint == null) {
                return;
            }

            Paint paint = texture.mPaint;
            float x;
            // Centring ignores both margins: a content width of 200 with text 80 wide gives x 60.
            // Right alignment subtracts the right margin, so a margin of 10 gives x 110.
            switch (texture.mAlign) {
            case CENTER:
                x = (texture.mContentWidth - paint.measureText(value)) / 2;
                break;
            case RIGHT:
                x = texture.mContentWidth - texture.mRightMargin - paint.measureText(value);
                break;
            default:
                x = texture.mLeftMargin;
                break;
            }

            // The stroke is drawn before the fill so the fill covers the inner half of the
            // outline. Clearing the shadow first keeps the stroke from casting one when a blurred
            // shadow is requested.
            if (lineWidth > 0.0f) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(lineWidth);
                paint.setColor(strokeColor);
                if (blur > 0.0f) {
                    paint.clearShadowLayer();
                }
                texture.mCanvas.drawText(value, x, y, paint);
            }
            paint.setStrokeWidth(0.0f);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(fillColor);
            if (blur > 0.0f) {
                paint.setShadowLayer(blur, offsetX, offsetY, shadowColor);
            }
            texture.mCanvas.drawText(value, x, y, paint);
        }
    }

    /**
     * Queued as a one-shot command, so the GL thread finishes the texture on its next frame.
     */
    public void endDrawText(int textureId) {
        synchronized (this) {
            mCommands.add(new CommandEndDrawText(textureId));
        }
    }

    public void deleteTexture(int textureId) {
        // Deferred until render() so textures still used by the frame being built stay alive until
        // that frame is submitted.
        synchronized (this) {
            mDeleteCommands.add(new CommandDeleteTexture(textureId));
        }
    }


    // buffers
    //
    public void createBuffer(int bufferId, int textureId, float cx, float cy, float w, float h) {
        synchronized (this) {
            mCommands.add(new CommandCreateBuffer(bufferId, textureId, cx, cy, w, h));
        }
    }

    public void deleteBuffer(int bufferId) {
        synchronized (this) {
            mDeleteCommands.add(new CommandDeleteBuffer(bufferId));
        }
    }


    // main commands
    //
    public void viewport(int x, int y, int w, int h) {
        synchronized (this) {
            mCommands.add(new CommandViewport(x, y, w, h));
        }
    }

    public void clearColor(float r, float g, float b, float a) {
        // Alpha is forced to 1 unless the GL surface is on top, matching the opaque clear in
        // onDrawFrame.
        mDrawCommands.add(new CommandClearColor(r, g, b, mZOrderOnTop ? a : 1.0f));
    }

    public void clear() {
        // clear and draw append to the frame being built without taking the lock. Nothing shows
        // until render() swaps the list.
        mDrawCommands.add(new CommandClear());
    }

    public void draw(int textureId, int bufferId, int blendMode, int maskMode, float alpha, float scaleX, float scaleY, float skew0, float skew1, float translationX, float translationY) {
            mDrawCommands.add(new CommandDraw(textureId, bufferId, blendMode, maskMode, alpha, scaleX, scaleY, skew0, skew1, translationX, translationY));
    }

    void requestRender() {
        mGLSurfaceView.requestRender();
    }

    /**
     * Deletions go after the creations already queued, and the built draw list becomes the replay
     * list. A fresh list is started so later draws cannot touch the list the GL thread is
     * replaying.
     */
    public void render() {
        synchronized (this) {
            mCommands.addAll(mDeleteCommands);
            mDeleteCommands.clear();
            mRenderCommands = mDrawCommands;
            mDrawCommands = new ArrayList<Command>();

            mGLSurfaceView.requestRender();
        }
    }

    /**
     * Flushes pending work exactly as render() does.
     */
    public void release() {
        render();
    }

    public void purge() {
        // All pending and replayed work is discarded and CommandPurge is queued. The replay list
        // becomes a full-surface viewport and clear, so the screen shows only the clear colour
        // until the next render().
        synchronized(this) {
            mCommands.clear();
            mCommands.add(new CommandPurge());
            mDeleteCommands.clear();
            mDrawCommands.clear();
            mRenderCommands.clear();

            mRenderCommands.add(new CommandViewport(0, 0, mSurfaceWidth, mSurfaceHeight));
            mRenderCommands.add(new CommandClearColor(0.0f, 0.0f, 0.0f, mZOrderOnTop ? 0.0f : 1.0f));
            mRenderCommands.add(new CommandClear());

            mGLSurfaceView.requestRender();
        }
    }

    /**
     * Runs on the UI thread. Both views are removed and re-added so that the one added last is
     * drawn on top, and setZOrderOnTop moves the GL surface above or below the window to match.
     * mZOrderOnTop also decides the clear alpha of later frames, and the web view's parent must be
     * a FrameLayout.
     */
    void reorderLayout(final boolean glIsTop) {
        mUIHandler.post(new Runnable()
        {
            public void run() 
            {
                FrameLayout layout = (FrameLayout) mWebView.getParent();
                layout.removeView(mWebView);
                layout.removeView(mGLSurfaceView);
                if (glIsTop) {
                    mZOrderOnTop = true;
                    mGLSurfaceView.setZOrderOnTop(mZOrderOnTop);
                    layout.addView(mWebView);
                    layout.addView(mGLSurfaceView);
                } else {
                    mZOrderOnTop = false;
                    mGLSurfaceView.setZOrderOnTop(mZOrderOnTop);
                    layout.addView(mGLSurfaceView);
                    layout.addView(mWebView);
                }
            }
        });
    }

    /**
     * Puts the GL surface above the web view and switches later clears to transparent.
     */
    public void bringNativeLWFToFront() {
        reorderLayout(true);
    }

    public void bringWebViewToFront() {
        reorderLayout(false);
    }
}
