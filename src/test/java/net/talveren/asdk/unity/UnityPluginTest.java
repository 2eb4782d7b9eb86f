/*
 * Checks the SDK's Unity plug-ins under Robolectric: launch intents on both player activities,
 * what initialize reports, signed requests to a fresh PlatformServer, task events forwarded to
 * Unity, and the crash description. Each test starts its own server and signs out first. Messages
 * to Unity are read back through mUnity.sent(), where an empty string means nothing was sent. They
 * are compared whole or split into object, method and JSON.
 */
package net.talveren.asdk.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.CookieManager;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import net.hockeyapp.android.CrashManagerListener;
import net.talveren.asdk.TestPlatform;
import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.TaskEventDispatcher;
import net.talveren.asdk.core.notifications.RelayActivity;
import net.talveren.asdk.core.util.CoreData;
import net.talveren.asdk.core.util.Url;
import net.talveren.asdk.stub.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class UnityPluginTest {
    private TestPlatform.Unity mUnity;
    private PlatformServer mServer;

    @Before
    public void setUp() throws Exception {
        mUnity = new TestPlatform.Unity();
        mServer = PlatformServer.start(0);
        TestPlatform.signOut();
    }

    @After
    public void tearDown() {
        mUnity.restore();
        mServer.stop();
    }

    /**
     * Initializes the plug-in and discards what initialize sent to Unity, so a test's first sent()
     * holds only its own messages.
     */
    private GreePlatformPlugin initialized() throws Exception {
        GreePlatformPlugin plugin = GreePlatformPlugin.getInstance();
        plugin.initialize(RuntimeEnvironment.getApplication());
        mUnity.sent();
        return plugin;
    }

    @Test
    public void launchIntentsCarryArgsAndNotifications() throws Exception {
        // The same steps run for both player activity kinds, which must handle intents alike.
        for (Class<? extends android.app.Activity> type : java.util.List.of(GreeCustomPlayerActivity.class, GreeCustomPlayerNativeActivity.class)) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), type).putExtra("greeArgs", "{\"q\":\"a%20b\"}");
            Robolectric.buildActivity(type, intent).setup();
            // The args reach Unity as given, still percent-encoded. getPlatformArgs keeps them
            // URL-decoded, so a%20b becomes a b.
            assertEquals("GreeReceiver OnRequestAttributeReceived {\"q\":\"a%20b\"}\n", mUnity.sent());
            assertEquals("{\"q\":\"a b\"}", GreePlatformPlugin.getInstance().getPlatformArgs());

            Bundle data = new Bundle();
            data.putString("type", "message");
            // Args that aren't JSON send nothing to Unity, and the notification bundle is passed
            // on to RelayActivity.
            intent = new Intent(RuntimeEnvironment.getApplication(), type).putExtra("greeArgs", "not json").putExtra("gree:notification_data", data);
            android.app.Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            assertEquals("", mUnity.sent());
            // getPlatformArgs still answers the args of the earlier launch.
            assertEquals("{\"q\":\"a b\"}", GreePlatformPlugin.getInstance().getPlatformArgs());
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(RelayActivity.class.getName(), started.getComponent().getClassName());
            assertEquals("message", started.getStringExtra("type"));

            // A bare percent sign, which the logged URL decoding rejects, leaves the args unchanged.
            intent = new Intent(RuntimeEnvironment.getApplication(), type).putExtra("greeArgs", "{\"rate\":\"50%\"}");
            // newIntent delivers the same intent a second time, through the new-intent path as
            // well as at creation.
            Robolectric.buildActivity(type, intent).setup().newIntent(intent);
            assertEquals("", mUnity.sent());
            assertEquals("{\"q\":\"a b\"}", GreePlatformPlugin.getInstance().getPlatformArgs());
        }
    }

    @Test
    public void initializeAnswersFromConfigurationAndManifestAndSetsCookies() throws Exception {
        GreePlatformPlugin plugin = initialized();
        assertEquals("15265", plugin.getApplicationId());
        assertEquals("1.0.0", plugin.getSdkVersion());
        assertEquals("1", plugin.getSdkRevision());
        assertEquals("1.0.0/1", plugin.getBundledSdkVersion() + "/" + plugin.getSdkBuild());
        assertEquals("1.0", plugin.getAppVersion());
        String cookies = CookieManager.getInstance().getCookie(Url.getCookieDomain());
        // The cookies for the SDK's domain carry mdName and mdVersion, with the version written as
        // SDK version, " Rev. " and revision.
        assertTrue(cookies, cookies.contains("mdName=Unity") && cookies.contains("mdVersion=1.0.0 Rev. 1"));
        // With no user signed in, the local user is an empty JSON object.
        assertEquals("{}", plugin.getLocalUser());
    }

    @Test
    public void signRequestReportsToUnityAndParksTheBody() throws Exception {
        GreePlatformPlugin plugin = initialized();
        // The echo path answers with the request as JSON, so the body that was sent can be checked
        // under params.
        plugin.signRequest("Receiver", "g1", mServer.getUrl() + "/echo", "POST", "{\"item\":\"sword\"}", "{\"X-Test\":\"1\"}");
        // A limit of three parts keeps spaces inside the JSON in the third part.
        String[] sent = mUnity.sent().split(" ", 3);
        assertEquals("Receiver", sent[0]);
        assertEquals("OnSuccess", sent[1]);
        JSONObject message = new JSONObject(sent[2]);
        assertEquals("g1", message.getString("guid"));
        // The result is itself a JSON string holding the status, the headers and a second guid
        // under which the body is parked.
        JSONObject result = new JSONObject(message.getString("result"));
        assertEquals(200, result.getInt("responseCode"));
        assertEquals("application/json", result.getJSONObject("headers").getString("Content-type"));
        String body = plugin.getResponse(result.getString("guid"));
        assertEquals("sword", new JSONObject(body).getJSONObject("params").getString("item"));
        // The body is handed out once, so a second getResponse for the same guid gives null.
        assertNull(plugin.getResponse(result.getString("guid")));

        // An issued token with the wrong secret makes the server answer 401. This is reported as
        // OnFailure, with the error body still parked.
        CoreData.put("oauthAccessToken", mServer.issueToken("1001")[0]);
        CoreData.put("oauthAccessTokenSecret", "not the issued one");
        plugin.signRequest("Receiver", "g2", mServer.getUrl() + "/echo", "POST", "{}", null);
        sent = mUnity.sent().split(" ", 3);
        assertEquals("OnFailure", sent[1]);
        result = new JSONObject(new JSONObject(sent[2]).getString("result"));
        assertEquals(401, result.getInt("responseCode"));
        assertTrue(plugin.getResponse(result.getString("guid")).contains("invalid signature"));

        CoreData.put("oauthAccessToken", null);
        // With no access token and a body that isn't JSON, nothing reaches Unity.
        plugin.signRequest("Receiver", "g3", mServer.getUrl() + "/echo", "POST", "not json", null);
        assertEquals("", mUnity.sent());
    }

    @Test
    public void taskEventsReachUnityUntilUnregistered() throws Exception {
        initialized();
        // Of the two dispatches below, only the first reaches Unity, as OnTaskEvent with guid g4
        // and an empty result.
        TaskEventListenerPlugin.registerTaskEventListener("Receiver", "g4", 1, 2, "OnOpen");
        TaskEventDispatcher dispatcher = Injector.getInstance(TaskEventDispatcher.class);
        dispatcher.dispatchEvent(101, 1, null, null);
        dispatcher.dispatchEvent(102, 1, null, null);
        assertEquals("Receiver OnTaskEvent {\"guid\":\"g4\",\"result\":\"\"}\n", mUnity.sent());
        // After unregistering with the same three values, the same dispatch sends nothing.
        TaskEventListenerPlugin.getInstance().unRegisterTaskEventListener(1, 2, "OnOpen");
        dispatcher.dispatchEvent(101, 1, null, null);
        assertEquals("", mUnity.sent());
    }

    @Test
    public void latestStateStartsTheCrashDescription() throws Exception {
        // Kept so it can be put back afterwards, and so the loop can tell when the crash manager
        // has replaced it.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        initialized();
        // The other application id holds only while the activity is set up. The finally block puts
        // back 15265, the value the other tests expect.
        CoreData.put("applicationId", "20285");
        GreeCustomPlayerActivity.setLatestState("in battle");
        try {
            Robolectric.buildActivity(GreeCustomPlayerActivity.class).setup();
        } finally {
            CoreData.put("applicationId", "15265");
        }
        // CrashManager installs its handler once it has looked for earlier crashes in the background.
        for (int i = 0; i < 100 && Thread.getDefaultUncaughtExceptionHandler() == before; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Restored at once, so the crash manager's handler doesn't stay in place for later tests.
        Thread.setDefaultUncaughtExceptionHandler(before);
        // The listener is read by reflection from the handler's private field, so this test
        // depends on that field's name.
        Field listener = handler.getClass().getDeclaredField("mCrashManagerListener");
        listener.setAccessible(true);
        String description = ((CrashManagerListener) listener.get(handler)).getDescription();
        // The latest state set on the activity opens the description, followed by CRLF and the
        // memory figures.
        assertTrue(description, description.startsWith("in battle\r\ntotalMemory[KB] = "));
    }
}
