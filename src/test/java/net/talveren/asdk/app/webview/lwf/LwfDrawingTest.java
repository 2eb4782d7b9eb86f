/*
 * Drives a web page's native LWF drawing end to end through GreeNativeJavaScriptCommand and checks
 * which GL calls the renderer makes. setUp builds a WebAppView that records every URL and script
 * it is asked to load, switches the command to native LWF, and idles the main looper so a
 * GLSurfaceView is inserted under the web view. It then takes that view's renderer by reflection
 * and runs the surface callbacks itself with a recording GL. Tests queue commands through the
 * command object and call onDrawFrame directly, so a frame is drawn only when a test asks for one.
 * Texture loads finish asynchronously, so loadTexture polls the recorded scripts until the page
 * callback appears.
 */
package net.talveren.asdk.app.webview.lwf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.widget.FrameLayout;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import net.talveren.asdk.TestPlatform;
import net.talveren.asdk.Wait;
import net.talveren.asdk.app.webview.GreeNativeJavaScriptCommand;
import net.talveren.asdk.app.webview.WebAppView;
import net.talveren.asdk.stub.PlatformServer;
import net.talveren.asdk.stub.RecordingGL;

/** The page's native LWF drawing: GreeNative's LWF calls, frames on the GL stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LwfDrawingTest {
    private PlatformServer mServer;
    /**
     * Synchronized because load callbacks are recorded while the test thread polls the list
     * through toString.
     */
    private final List<String> mScripts = Collections.synchronizedList(new ArrayList<String>());
    private WebAppView mView;
    private GreeNativeJavaScriptCommand mGreeNative;
    private GLRenderer mRenderer;
    private final RecordingGL mGL = new RecordingGL();
    /**
     * A GL10 built over mGL: every call the renderer makes on mGl is read back afterwards through
     * mGL.calls().
     */
    private final GL10 mGl = RecordingGL.create(mGL);

    @Before
    public void setUp() throws Exception {
        mServer = TestPlatform.start();
        Context context = RuntimeEnvironment.getApplication();
        // Lets the platform thread finish its startup work before the view that depends on it is
        // built.
        Wait.forPlatformThread();
        mView = new WebAppView(context) {
            @Override
            public void loadUrl(String url) {
                // Each URL is recorded before the real load, so tests can search the list for page
                // callbacks such as loadTextureCallback.
                mScripts.add(url);
                super.loadUrl(url);
            }
        };
        FrameLayout layout = new FrameLayout(context);
        layout.addView(mView);
        mGreeNative = new GreeNativeJavaScriptCommand(context, mView);
        mView.setGreeNativeJavaScriptCommand(mGreeNative);
        mView.setUp(context);

        mGreeNative.useNativeLWF();
        // A fresh buffer id counter reads 0 at this point, so the first test's buffer id is known.
        assertEquals(0, mGreeNative.getBufferId());
        // Runs the posted work that adds the GL view to the layout.
        shadowOf(Looper.getMainLooper()).idle();
        // The GL view goes in at index 0, under the page, so the web view moves up to index 1.
        assertSame(mView, layout.getChildAt(1));
        // GLSurfaceView keeps its renderer in a private field, so reflection is the only way to
        // reach it.
        mRenderer = ReflectionHelpers.getField((GLSurfaceView) layout.getChildAt(0), "mRenderer");
        // The surface callbacks are called by hand so the renderer gets the recording GL and a 320
        // by 480 surface.
        mRenderer.onSurfaceCreated(mGl, null);
        mRenderer.onSurfaceChanged(mGl, 320, 480);
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /** Loads a 16x8 image whose halves have the given colours, waiting for the page's callback. */
    private void loadTexture(int loadTextureId, int textureId, String left, String right) throws Exception {
        mGreeNative.loadTexture(loadTextureId, textureId, mServer.getUrl() + "/webapp/index.html",
                "image.png?w=16&h=8&left=" + left + "&right=" + right, null);
        // The page receives this call once the load with this id has finished.
        String done = "loadTextureCallback(" + loadTextureId + ", false)";
        // Bounded to 500 rounds of 10 ms, about five seconds, and each round idles the main looper
        // so posted callbacks can run.
        for (int i = 0; i < 500 && !mScripts.toString().contains(done); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The failure message is the full script list, which shows what did arrive.
        assertTrue(mScripts.toString(), mScripts.toString().contains(done));
    }

    @Test
    public void thePagesTexturesBuffersAndDrawsReachTheGL() throws Exception {
        int load = mGreeNative.getLoadTextureId();
        int texture = mGreeNative.getTextureId();
        int buffer = mGreeNative.getBufferId();
        loadTexture(load, texture, "ffff0000", "ff00ff00");
        // The size callback reports the image's 16 by 8 pixels, the w and h from the query string.
        assertTrue(mScripts.toString().contains("loadTextureSizeCallback(0, 0, 16, 8)"));

        mGreeNative.createBuffer(buffer, texture, 0, 0, 16, 8);
        mGreeNative.viewport(0, 0, 320, 480);
        mGreeNative.clearColor(0.5f, 0.5f, 0.5f, 1.0f);
        mGreeNative.clear();
        mGreeNative.draw(texture, buffer, 0, 0, 1.0f, 1.0f, 1.0f, 0, 0, 10, 20);
        mGreeNative.render();
        mRenderer.onDrawFrame(mGl);

        List<String> calls = mGL.calls();
        // Only the calls from the first texture generation onward are checked, so setup calls made
        // before the frame cannot satisfy an assertion.
        String frame = calls.subList(calls.indexOf("glGenTextures(1, [1], 0)"), calls.size()).toString();
        // These are the standard GL enums: 3553 is GL_TEXTURE_2D and 34962 GL_ARRAY_BUFFER, and
        // the draw is GL_TRIANGLE_STRIP (5) over 4 GL_UNSIGNED_BYTE (5121) indices, one quad.
        for (String call : new String[] { "glBindTexture(3553, 1)", "glViewport(0, 0, 320, 480)", "glClearColor(0.5, 0.5, 0.5, 1.0)",
                "glBindBuffer(34962, 2)", "glDrawElements(5, 4, 5121, 0)" }) {
            assertTrue(call + " in " + frame, frame.contains(call));
        }
    }

    @Test
    public void aColourVariantTakesItsRegionAtUAndV() throws Exception {
        int load = mGreeNative.getLoadTextureId();
        int texture = mGreeNative.getTextureId();
        // A second texture id is taken so the variant gets its own id, separate from the base
        // texture.
        int variant = mGreeNative.getTextureId();
        // the variant is the opaque right half, tinted blue
        mGreeNative.setColorMap(load, variant, 16, 8, "rgb", "0000ff", 0, 8, 0, 8, 8, 0, 0);
        // The left half is fully transparent and the right half opaque red, so a blue first pixel
        // in the variant shows that it was cut from the right half and then tinted.
        loadTexture(load, texture, "00000000", "ffff0000");
        // The renderer's lock is held while its command list is walked, so the list does not
        // change during iteration.
        synchronized (mRenderer) {
            for (Command c : mRenderer.mCommands) {
                if (c instanceof CommandLoadTexture && ((CommandLoadTexture) c).mTextureId == variant) {
                    assertEquals(Color.BLUE, ((CommandLoadTexture) c).mBitmap.getPixel(0, 0));
                    return;
                }
            }
        }
        // Reached only when no queued load command carries the variant's id.
        throw new AssertionError("no variant loaded");
    }

    @Test
    public void anImageReadAgainAfterRunningOutOfMemoryIsWhole() throws Exception {
        // 100 KiB of the same byte, large enough that the reader passes 40000 bytes partway
        // through.
        final byte[] image = new byte[100 * 1024];
        Arrays.fill(image, (byte) 7);
        // Held in an array so the anonymous stream can change the count.
        final int[] failures = { 0 };
        Uri uri = Uri.parse("content://lwf.test/image.png");
        // the first read past 40000 bytes runs out of memory, once
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(image) {
            @Override
            public synchronized int read(byte[] b, int off, int len) {
                // failures[0]++ == 0 is true only on the first read past the mark, so exactly one
                // read fails and later reads succeed.
                if (pos >= 40000 && failures[0]++ == 0) {
                    throw new OutOfMemoryError();
                }
                return super.read(b, off, len);
            }
        });
        // The result must equal the whole image, so the retry neither keeps nor repeats the bytes
        // read before the error.
        assertArrayEquals(image, mRenderer.loadBitmap(uri));
    }
}
