/*
 * Drives the account-migration popups through their Unity plug-ins against a local PlatformServer,
 * with a user logged in before each test. setUp points CoreData's serverUrl at the class-wide
 * server, builds the player activity and logs in. Each test then shows a popup and reads the
 * dialog WebView's last loaded URL. It fetches that page over HTTP and hands the place its link or
 * form leads to the WebView client, as a tap would. What reaches Unity is compared with strings
 * that message() builds.
 */
package net.talveren.asdk.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.net.Uri;
import android.webkit.WebView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import net.talveren.asdk.R;
import net.talveren.asdk.TestPlatform;
import net.talveren.asdk.api.GreePlatform;
import net.talveren.asdk.api.GreePlatformListener;
import net.talveren.asdk.api.auth.migration.MigrationDemandDialog;
import net.talveren.asdk.core.auth.AuthorizeContext;
import net.talveren.asdk.core.util.CoreData;
import net.talveren.asdk.core.util.Url;
import net.talveren.asdk.stub.PlatformServer;

/** The migration popups through their Unity plug-ins, for a signed-in user, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MigrationPluginTest {
    /** One server for the class: MigrationDemandDialog takes its address once, when it loads. */
    private static PlatformServer sServer;
    /**
     * Captures what the plug-ins send to Unity, and is restored after each test.
     */
    private TestPlatform.Unity mUnity;

    @BeforeClass
    public static void startServer() throws Exception {
        sServer = PlatformServer.start(0);
    }

    @AfterClass
    public static void stopServer() {
        sServer.stop();
    }

    @Before
    public void setUp() throws Exception {
        mUnity = new TestPlatform.Unity();
        // Signing out first makes the login below start from no user, whatever an earlier test
        // left behind.
        TestPlatform.signOut();
        GreePlatformPlugin.getInstance().initialize(RuntimeEnvironment.getApplication());
        // Points the SDK's server address at the class-wide server for both the login and the
        // popups.
        CoreData.put("serverUrl", sServer.getUrl());
        // Builds the player activity before logging in, so the popups below have an activity to
        // show in.
        Robolectric.buildActivity(GreeCustomPlayerActivity.class).setup();
        AuthorizerPlugin.getInstance().login("Auth", "g0");
        // Waits for the login's one message to Unity, so each test's await sees only its own
        // messages.
        mUnity.await(1);
    }

    @After
    public void tearDown() {
        mUnity.restore();
        TestPlatform.signOut();
    }

    /**
     * Builds one expected line. For example, message("Setup", "OnOpened", "g1", "null") gives
     * Setup OnOpened {"guid":"g1","result":null} plus a newline. The result is inserted as raw
     * JSON, so a string result must carry its own quotes.
     */
    private static String message(String object, String method, String guid, String result) {
        return object + " " + method + " {\"guid\":\"" + guid + "\",\"result\":" + result + "}\n";
    }

    private static WebView webView(Dialog dialog) {
        return dialog.findViewById(R.id.gree_popup_webview);
    }

    /** What the WebView would get for a URL: the redirect's Location, or the page. */
    private static String open(String url) throws Exception {
        HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
        // If the connection followed the redirect, the Location that the WebView client must be
        // asked about would be lost.
        page.setInstanceFollowRedirects(false);
        // Integer division picks any 3xx status, so 302 / 100 is 3.
        if (page.getResponseCode() / 100 == 3) {
            return page.getHeaderField("Location");
        }
        // On an error status getInputStream throws, which fails the test instead of returning a
        // page.
        return new String(page.getInputStream().readAllBytes(), "UTF-8");
    }

    private static String find(String page, String regex) {
        Matcher m = Pattern.compile(regex).matcher(page);
        // The page is passed as the message, so a failed match shows what was searched.
        assertTrue(page, m.find());
        return m.group(1);
    }

    /** Sends the shown dialog's page where the user's tap (a link, or the form with a code) leads. */
    private static boolean tap(String code) throws Exception {
        // With a null code, the first href on the page is followed. Otherwise the form's action is
        // fetched with its context and the code, and its answer, a redirect target or a page, is
        // given to the client. The return value is whether the client took over the URL.
        WebView web = webView(ShadowDialog.getLatestDialog());
        String page = open(shadowOf(web).getLastLoadedUrl());
        // For the code abc, this is the server address, then the action, then
        // ?context=<value>&code=abc. The values go in as found, without encoding.
        String url = code == null ? find(page, "href=\"([^\"]+)\"") : open(sServer.getUrl() + find(page, "action=\"([^\"]+)\"")
                + "?context=" + find(page, "name=\"context\" value=\"([^\"]+)\"") + "&code=" + code);
        return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
    }

    @Test
    public void setupFormOpensWithTheUserKeyAndReportsOpenedAndClosed() throws Exception {
        final List<String> events = new ArrayList<String>();
        // Records each task event as "classType,eventType", so the last two can be checked after
        // the dialog closes.
        GreePlatform.instance().registerTaskEventListener(new GreePlatformListener.TaskEventListener() {
            public void onEvent(Map<String, Object> param) {
                events.add(GreePlatformListener.getClassType(param) + "," + GreePlatformListener.getEventType(param));
            }
        });
        MigrationSetupPlugin.getInstance().show("Setup", "g1");
        // OnOpened is sent with a null result before any tap.
        assertEquals(message("Setup", "OnOpened", "g1", "null"), mUnity.await(1));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The setting form is loaded with the signed-in user's key, URL-encoded, as its context.
        assertEquals(Url.getMigrationSettingFormUrl() + "?context=" + Uri.encode(AuthorizeContext.getUserKey()),
                shadowOf(webView(dialog)).getLastLoadedUrl());
        // Following the form page's link closes the dialog through the client, which then reports
        // OnClosed.
        assertTrue(tap(null));
        assertEquals(message("Setup", "OnClosed", "g1", "null"), mUnity.await(1));
        assertFalse(dialog.isShowing());
        // Only the last two events are compared, so any earlier ones don't matter. These two must
        // be of one class type, in the order shown.
        assertEquals(List.of("107,1", "107,2"), events.subList(events.size() - 2, events.size()));
    }

    @Test
    public void confirmingMovesTheAccountAndReportsTheReloadedUser() throws Exception {
        // The account of this install's user moves to a second install.
        String userId = GreePlatform.getLocalUserId();
        TestPlatform.signOut();
        // Clearing the device preferences before the next login gives a different local user,
        // whose account the migration code then replaces.
        RuntimeEnvironment.getApplication().getSharedPreferences("net.talveren.asdk.device", 0).edit().clear().commit();
        AuthorizerPlugin.getInstance().login("Auth", "g0");
        mUnity.await(1);
        // The code is issued for the first user's id, so confirming it should bring that account
        // here.
        String code = sServer.migrationCode(userId);
        MigrateAccountPlugin.getInstance().show("Migrate", "g1");
        assertTrue(tap(code));
        // The message is split into object, method and JSON, because the result, the reloaded
        // user, isn't fixed text.
        String[] sent = mUnity.await(1).split(" ", 3);
        assertEquals("Migrate OnSuccess", sent[0] + " " + sent[1]);
        assertEquals(userId, new JSONObject(sent[2]).getJSONObject("result").getString("id"));
        // The SDK's local user is now the first user, not only in the message to Unity.
        assertEquals(userId, GreePlatform.getLocalUserId());
    }

    @Test
    public void cancellingOrAStandInErrorEndsInFailure() throws Exception {
        MigrateAccountPlugin.getInstance().show("Migrate", "g1");
        // Following the link without a code is the user's cancel, which is reported as the string
        // "Cancel".
        assertTrue(tap(null));
        assertEquals(message("Migrate", "OnFailure", "g1", "\"Cancel\""), mUnity.await(1));
        MigrateAccountPlugin.getInstance().show("Migrate", "g2");
        // A code the server doesn't know ends in "Error". The guid g2 shows that the message
        // belongs to the second dialog.
        assertTrue(tap("unknown"));
        assertEquals(message("Migrate", "OnFailure", "g2", "\"Error\""), mUnity.await(1));
    }

    @Test
    public void onlyTheCloseCallbackClosesAndTheHandlerMayBeAbsent() throws Exception {
        // The dialog is shown directly, without a plug-in, so no result handler is set.
        MigrationDemandDialog dialog = new MigrationDemandDialog(com.unity3d.player.UnityPlayer.currentActivity);
        dialog.show();
        WebView web = webView(dialog);
        // An ordinary server URL is left to the WebView, so the client returns false and the
        // dialog stays open.
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, sServer.getUrl() + "/migration/account"));
        assertTrue(dialog.isShowing());
        // Only the close callback URL is taken over by the client.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "greepopup://close"));
    }
}
