/*
 * Tests a WebAppView subclass under Robolectric through both of its page bridges. Commands go in
 * through the GreeNative interface, answered by callback index, and through the old-markup
 * GreeCommand interface, answered by a named callback. Page records every javascript: URL the SDK
 * loads, and script() polls that record, idling the main looper, until a reply with a given prefix
 * appears; reply() and oldMarkup() parse that reply as JSON. Sound commands run on their own
 * threads, so greeNative() and awaitThreads wait until those threads' handlers exist before any
 * command is sent. Several checks read private fields through ReflectionHelpers to see
 * sound-manager state.
 */
package net.talveren.asdk.app.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.CookieManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import net.talveren.asdk.TestPlatform;
import net.talveren.asdk.Wait;
import net.talveren.asdk.api.resource.ResourceManager;
import net.talveren.asdk.billing.DepositActivity;
import net.talveren.asdk.billing.PurchaseDatabase;
import net.talveren.asdk.core.storage.CookieStorage;
import net.talveren.asdk.core.ui.CommandInterface;
import net.talveren.asdk.core.util.Url;
import net.talveren.asdk.stub.PlatformServer;

/** A small app with a WebAppView: what the page is sent and what its GreeNative object answers. */
@RunWith(RobolectricTestRunner.class)
public class WebAppViewTest {
    private PlatformServer mServer;
    private Context mContext;
    private Page mView;

    /** The app's view; it keeps the scripts the SDK runs in the page. */
    static class Page extends WebAppView {
        /**
         * Synchronized because loadUrl may run off the test thread while script() iterates under
         * the list's lock.
         */
        final List<String> scripts = Collections.synchronizedList(new ArrayList<String>());

        Page(Context context) {
            super(context);
        }

        @Override
        public void loadUrl(String url) {
            // Only scripts are recorded, but every URL still goes to super so the shadow's last
            // loaded URL stays accurate.
            if (url.startsWith("javascript:")) {
                scripts.add(url);
            }
            super.loadUrl(url);
        }
    }

    @Before
    public void setUp() throws Exception {
        mServer = TestPlatform.start();
        mContext = RuntimeEnvironment.getApplication();
        // Lets the platform thread settle after start before the view is built.
        Wait.forPlatformThread();
        // A 1000 ms duration for any source makes sound_placeholder playable in the view's sound
        // managers.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(1000, 0);
            }
        });
        mView = new Page(mContext);
    }

    @After
    public void tearDown() {
        mServer.stop();
        TestPlatform.clearToken();
    }

    private GreeNativeJavaScriptCommand greeNative() throws Exception {
        ResourceManager manager = new ResourceManager(mContext, true);
        // The database is initialised and the platform thread drained before the manager is handed
        // to the view.
        manager.initDB(null);
        Wait.forPlatformThread();
        mView.setResourceManager(manager);
        mView.setUp(mContext);
        GreeNativeJavaScriptCommand gn = (GreeNativeJavaScriptCommand) shadowOf(mView).getJavascriptInterface("GreeNative");
        // Returns only once the new-markup controller's sound handler exists, since commands sent
        // earlier would not be played.
        awaitThreads(ReflectionHelpers.getField(gn, "mSoundController"), "mSoundHandler");
        return gn;
    }

    /** Waits (bounded) until the sound threads have set these handlers: a command sent before is not played. */
    private static void awaitThreads(Object controller, String... handlers) throws InterruptedException {
        for (String handler : handlers) {
            // Up to 500 × 10 ms per handler; on timeout it returns quietly and later replies fail
            // instead.
            for (int i = 0; i < 500 && ReflectionHelpers.getField(controller, handler) == null; i++) {
                Thread.sleep(10);
            }
        }
    }

    /** The reply the page got for a callback index, waiting for it (bounded). */
    private JSONObject reply(int index) throws Exception {
        // A reply looks like "javascript:try{GreeNativeCallback(3, {...})}catch..."; the JSON
        // between the prefix and ")}catch" is returned.
        return script("javascript:try{GreeNativeCallback(" + index + ", ", ")}catch");
    }

    /** The argument of the first script the SDK ran in the page with this prefix, waiting for it (bounded). */
    private JSONObject script(String prefix, String end) throws Exception {
        for (int i = 0; i < 500; i++) {
            // Scripts are loaded through the main looper, so it is idled on every pass.
            shadowOf(Looper.getMainLooper()).idle();
            // Iterating a synchronizedList requires holding its lock by hand.
            synchronized (mView.scripts) {
                for (String script : mView.scripts) {
                    if (script.startsWith(prefix)) {
                        // The first match wins, so callback indexes and names must be unique
                        // within a test. lastIndexOf keeps an end marker inside the JSON from
                        // cutting it short.
                        return new JSONObject(script.substring(prefix.length(), script.lastIndexOf(end)));
                    }
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + prefix + " in " + mView.scripts);
    }

    /** The page sends an old-markup command; the reply it names in "callback" is returned. */
    private JSONObject oldMarkup(String command, String params, String callback) throws Exception {
        ((CommandInterface) shadowOf(mView).getJavascriptInterface("GreeCommand")).send(command, params);
        // A callback named "bgm" is answered as "javascript:bgm({...});".
        return script("javascript:" + callback + "(", ");");
    }

    private static String text(JSONObject json) {
        // e.g. result OK with status 0 gives "OK 0"; missing keys give "" and 0.
        return json.optString("result") + " " + json.optInt("status");
    }

    /** The BGM's state once the sound thread has handled what came before. */
    private int bgmStatus(GreeNativeJavaScriptCommand gn, int index) throws Exception {
        // The reply to this queued command means earlier commands on the sound thread are done, so
        // the state read next is current.
        gn.command("getSoundConfig", "{}", index);
        reply(index);
        Object controller = ReflectionHelpers.getField(ReflectionHelpers.getField(mView, "mNewJS"), "mSoundController");
        WebAppSoundManager bgm = ReflectionHelpers.getField(ReflectionHelpers.getField(controller, "mSoundHandler"), "mBGM");
        return bgm.getStatus();
    }

    @Test
    public void loadsThePageWithTheHeaderAndTheCookiesOnlyAfterSetUp() throws Exception {
        String page = mServer.getUrl() + "/webapp/index.html";
        mView.loadUrl(page);
        // Before setUp, loadUrl loads nothing.
        assertNull(shadowOf(mView).getLastLoadedUrl());

        CookieStorage.setCookie(Url.getCookieDomain(), "sid=s1");
        mView.setUp(mContext);
        mView.loadUrl(page);
        assertEquals(page, shadowOf(mView).getLastLoadedUrl());
        // After setUp, the page is loaded with the custom user-agent header and the SDK cookies
        // alongside the stored session cookie.
        assertTrue(shadowOf(mView).getLastAdditionalHttpHeaders().get("X-GREE-User-Agent").startsWith("GreeWebview/3.7.1;"));
        String cookies = CookieManager.getInstance().getCookie(page);
        for (String cookie : new String[] { "sid=s1", "mdVersion=3.7.1", "mdName=WebViewApp", "webviewiframe=off" }) {
            assertTrue(cookies, cookies.contains(cookie));
        }

        // Reload loads a script that hands the page's address back through OutSideContainer;
        // calling onContainer then loads that address, with the header.
        mView.reload();
        assertEquals("javascript:OutSideContainer.onContainer(location.href);", shadowOf(mView).getLastLoadedUrl());
        Object container = shadowOf(mView).getJavascriptInterface("OutSideContainer");
        Method onContainer = container.getClass().getMethod("onContainer", String.class);
        // The interface class may not be public, so the method is made accessible before invoking
        // it.
        onContainer.setAccessible(true);
        onContainer.invoke(container, page + "?again");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(page + "?again", shadowOf(mView).getLastLoadedUrl());
        assertTrue(shadowOf(mView).getLastAdditionalHttpHeaders().containsKey("X-GREE-User-Agent"));
    }

    @Test
    public void resourceCommandsAnswerWithTheirStatuses() throws Exception {
        GreeNativeJavaScriptCommand gn = greeNative();
        // The size query asks the server for a 2048-byte file named level1.
        gn.command("startDownload", "{\"urls\":[\"" + mServer.getUrl() + "/files/level1?size=2048\"]}", 1);
        assertEquals("OK completed", reply(1).getString("result") + " " + reply(1).getJSONArray("entry").getJSONObject(0).getString("message"));

        gn.command("getResourceStatus", "{\"names\":[\"sound_placeholder\"]}", 2);
        assertEquals(0, reply(2).getJSONArray("entry").getJSONObject(0).getInt("status"));
        gn.command("getResourceStatusAll", "{}", 3);
        assertTrue(reply(3).getJSONArray("entry").toString().contains("\"name\":\"level1\""));
        gn.command("removeDownloadFile", "{\"names\":[\"level1\"]}", 4);
        assertEquals("OK 0", text(reply(4)));
        gn.command("removeDownloadFileAll", "{}", 5);
        assertEquals("OK 0", text(reply(5)));

        // Without urls or names, both commands answer NG 1.
        gn.command("startDownload", "{}", 6);
        gn.command("removeDownloadFile", "{}", 7);
        assertEquals("NG 1", text(reply(6)));
        assertEquals("NG 1", text(reply(7)));
    }

    @Test
    public void soundCommandsPlayStopAndConfigure() throws Exception {
        GreeNativeJavaScriptCommand gn = greeNative();
        gn.command("playBGM", "{\"name\":\"sound_placeholder\",\"volume\":0.8}", 1);
        gn.command("playSE", "{\"name\":\"sound_placeholder\",\"loop\":0}", 2);
        gn.command("stopSE", "{\"name\":\"sound_placeholder\"}", 3);
        gn.command("stopBGM", "{}", 4);
        // A second stopBGM finds nothing playing and answers NG 2, as does playBGM with an unknown
        // name.
        gn.command("stopBGM", "{}", 5);
        gn.command("playBGM", "{\"name\":\"no_such_sound\"}", 6);
        assertEquals("OK 0", text(reply(1)));
        assertEquals("OK 0", text(reply(2)));
        assertEquals("OK 0", text(reply(3)));
        assertEquals("OK 0", text(reply(4)));
        assertEquals("NG 2", text(reply(5)));
        assertEquals("NG 2", text(reply(6)));

        gn.command("setSoundConfig", "{\"bgmVolume\":0.5}", 7);
        // A volume of 2 is refused with NG 1, so getSoundConfig still reports seVolume 1.0.
        gn.command("setSoundConfig", "{\"seVolume\":2}", 8);
        gn.command("getSoundConfig", "{}", 9);
        assertEquals(0.5, reply(7).getDouble("bgmVolume"), 0.001);
        assertEquals("NG 1", text(reply(8)));
        assertEquals("OK 0.5 1.0", "OK " + reply(9).getDouble("bgmVolume") + " " + reply(9).getDouble("seVolume"));
        gn.command("playBGM", "{\"name\":\"sound_placeholder\",\"fadeIn\":0.5}", 10);
        gn.command("playSE", "{\"name\":\"sound_placeholder\"}", 11);
        // A stopSE with a fade-out removes the SE, so the plain stopSE after it answers NG 2.
        gn.command("stopSE", "{\"fadeOut\":1}", 12);
        gn.command("stopSE", "{}", 13);
        assertEquals("a faded-out SE is gone", "NG 2", text(reply(13)));
        assertEquals("a short fade-in plays at once", 0.5f, ReflectionHelpers.<WebAppSoundManager>getField(ReflectionHelpers.getField(
                ReflectionHelpers.getField(gn, "mSoundController"), "mSoundHandler"), "mBGM").getCurrentLeftVolume(), 0.001f);
    }

    @Test
    public void soundPausesWithTheActivityAndResumesOnlyWithTheScreenOnAndFocus() throws Exception {
        GreeNativeJavaScriptCommand gn = greeNative();
        gn.command("playBGM", "{\"name\":\"sound_placeholder\"}", 1);
        assertEquals("OK 0", text(reply(1)));
        // Pausing pauses the BGM.
        mView.onWebAppPause();
        assertEquals(WebAppSoundManager.SM_STATE_PAUSE, bgmStatus(gn, 2));

        mContext.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        // Resume plus screen-on is not enough; the BGM stays paused until window focus returns.
        mView.onWebAppResume();
        mContext.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(WebAppSoundManager.SM_STATE_PAUSE, bgmStatus(gn, 3));
        mView.onWebAppWindowFocusChanged(true);
        assertEquals(WebAppSoundManager.SM_STATE_PLAY, bgmStatus(gn, 4));
    }

    @Test
    public void unknownCommandsAndCommandsBeforeTheSoundThreadAnswerNG() throws Exception {
        GreeNativeJavaScriptCommand gn = greeNative();
        gn.command("fly", "{}", 1);
        assertEquals("NG 999", text(reply(1)));
        // With the handler cleared, sound commands answer NG 999, the same as an unknown command.
        ReflectionHelpers.setField(ReflectionHelpers.getField(gn, "mSoundController"), "mSoundHandler", null);
        gn.command("playBGM", "{\"name\":\"sound_placeholder\"}", 2);
        gn.command("getSoundConfig", "{}", 3);
        assertEquals("NG 999", text(reply(2)));
        assertEquals("NG 999", text(reply(3)));
    }

    @Test
    public void controlSoundPlaysAndStopsBgmWithFadesAndLoopsAndSe() throws Exception {
        mView.setUp(mContext);
        // The old-markup path has its own controller with separate BGM and SE handlers, which must
        // exist before commands are sent.
        Object controller = ReflectionHelpers.getField(ReflectionHelpers.getField(mView, "mOldJS"), "mController");
        awaitThreads(controller, "mBGMHandler", "mSEHandler");
        String ok = "{\"result\":\"success\",\"param\":{\"data\":{}}}";
        assertEquals(ok, oldMarkup("control_sound", "{\"type\":\"BGM\",\"action\":\"play\",\"name\":\"sound_placeholder\","
                + "\"volume\":0.5,\"loop\":3,\"duration\":1,\"callback\":\"bgm\"}", "bgm").toString());
        WebAppSoundManager bgm = ReflectionHelpers.getField(controller, "mManager");
        // After starting with loop 3, two loops remain, and the 1 s fade has reached the requested
        // 0.5 volume.
        assertEquals("plays 3 times, rising to 0.5", "52 2 0.5", bgm.getStatus() + " " + bgm.getLoopCount() + " " + bgm.getCurrentLeftVolume());
        assertEquals(ok, oldMarkup("control_sound", "{\"type\":\"SE\",\"name\":\"sound_placeholder\",\"callback\":\"se\"}", "se").toString());
        assertEquals(ok, oldMarkup("control_sound", "{\"type\":\"BGM\",\"action\":\"stop\",\"duration\":1,\"callback\":\"stop\"}", "stop").toString());
        assertEquals("faded out", "50 0.0", bgm.getStatus() + " " + bgm.getCurrentLeftVolume());
        // An unknown sound name answers fail with "invalid parameter".
        assertEquals("{\"result\":\"fail\",\"param\":{\"data\":{\"errorMessage\":\"invalid parameter\"}}}",
                oldMarkup("control_sound", "{\"type\":\"BGM\",\"action\":\"play\",\"name\":\"no_such_sound\",\"callback\":\"bad\"}", "bad").toString());
    }

    @Test
    public void depositDialogOpensTheDepositScreenAndCallsBackOnReturn() throws Exception {
        mView.setUp(mContext);
        ((CommandInterface) shadowOf(mView).getJavascriptInterface("GreeCommand"))
                .send("show_deposit_product_dialog", "{\"applicationId\":\"15265\",\"callback\":\"back\"}");
        shadowOf(Looper.getMainLooper()).idle();
        // The deposit screen is started from the application context, carrying the application id
        // from the command.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(DepositActivity.class.getName() + " 15265", started.getComponent().getClassName() + " " + started.getStringExtra("app_id"));
        // While focus is lost, the callback is held back and no script is run.
        mView.onWebAppWindowFocusChanged(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(mView.scripts.isEmpty());
        mView.onWebAppWindowFocusChanged(true);
        // Regaining focus runs the callback with an empty object.
        assertEquals("{}", script("javascript:back(", ");").toString());
    }

    @Test
    public void logoutReportsToTheReloginListener() throws Exception {
        TestPlatform.signIn(mServer, "1001");
        final List<String> heard = Collections.synchronizedList(new ArrayList<String>());
        mView.setWebAppReloginListener(new WebAppJavaScriptCommand.WebAppReloginListener() {
            public void onLogoutSuccess() {
                heard.add("logout");
            }

            public void onLogoutFailed(String result) {
                heard.add(result);
            }

            public void onReLoginSuccess() {
                heard.add("relogin");
            }

            public void onReLoginFailed(String result) {
                heard.add(result);
            }
        });
        mView.setUp(mContext);
        ((CommandInterface) shadowOf(mView).getJavascriptInterface("GreeCommand")).send("logout", "{}");
        // Logout goes through the platform thread and then the main looper, so both are drained
        // until two events are heard.
        for (int i = 0; i < 500 && heard.size() < 2; i++) {
            Wait.forPlatformThread();
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals("[logout, relogin]", heard.toString());
    }

    @Test
    public void upgradeRefreshesTheSessionAndCallsBackWithTheUrl() throws Exception {
        TestPlatform.signIn(mServer, "1001");
        mView.setUp(mContext);
        JSONObject up = oldMarkup("need_upgrade", "{\"target_grade\":\"3\",\"callback\":\"up\",\"callback_url\":\"/next\"}", "up");
        // Target grade 3 succeeds, returns callback_url and leaves a gssid session cookie for the
        // server.
        assertEquals("success /next", up.getString("result") + " " + up.getString("callback_url"));
        assertTrue(CookieManager.getInstance().getCookie(mServer.getUrl()).contains("gssid="));
        // Target grade 1 answers fail with no other fields.
        assertEquals("{\"result\":\"fail\"}", oldMarkup("need_upgrade",
                "{\"target_grade\":\"1\",\"callback\":\"refused\",\"callback_url\":\"/next\"}", "refused").toString());
    }

    /** The page asks to resend the waiting coin orders; the user answers with this button. */
    private String resend(String callback, int button) throws Exception {
        ((CommandInterface) shadowOf(mView).getJavascriptInterface("GreeCommand"))
                .send("confirm_deposit_order_sending", "{\"applicationId\":\"15265\",\"callback\":\"" + callback + "\"}");
        shadowOf(Looper.getMainLooper()).idle();
        // Clicks the given button on the confirmation dialog the command just opened.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        return script("javascript:" + callback + "(", ");").getString("result");
    }

    @Test
    public void orderResendingReportsNoReceiptCancelledOrFailure() throws Exception {
        TestPlatform.signIn(mServer, "1001");
        mView.setUp(mContext);
        // With no stored orders, the answer is noreceipt even though the positive button was
        // clicked.
        assertEquals("noreceipt", resend("none", AlertDialog.BUTTON_POSITIVE));
        PurchaseDatabase db = new PurchaseDatabase(mContext);
        // One stored order makes the dialog's answer count: negative gives cancelled, positive
        // gives failure.
        db.insertJSON("{\"orders\":[{\"orderId\":\"unpaid\"}]}", "s");
        db.close();
        assertEquals("cancelled", resend("no", AlertDialog.BUTTON_NEGATIVE));
        // The first argument is only the message shown if the assertion fails.
        assertEquals("refused", "failure", resend("yes", AlertDialog.BUTTON_POSITIVE));
    }
}
