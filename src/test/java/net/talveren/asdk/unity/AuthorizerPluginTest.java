/*
 * Robolectric tests that drive AuthorizerPlugin the way Unity calls it, checking the messages sent
 * back and the sign-in state that results. Each test runs signed out against a fresh
 * PlatformServer on a free port, with the plugin initialized and a game activity built. Browser
 * steps are played by hand: nextStarted picks up the intent the code starts, browse fetches the
 * authorize page and turns its redirect into the callback intent, and deliver hands an intent to
 * OAuthResponseRedirectActivity. signedAs then makes a signed request to check which user the
 * stored token belongs to.
 */
package net.talveren.asdk.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.talveren.asdk.TestPlatform;
import net.talveren.asdk.Wait;
import net.talveren.asdk.api.GreePlatform;
import net.talveren.asdk.core.auth.OAuthResponseRedirectActivity;
import net.talveren.asdk.core.auth.SetupActivity;
import net.talveren.asdk.core.request.JsonClient;
import net.talveren.asdk.core.request.OnResponseCallbackInternal;
import net.talveren.asdk.core.util.CoreData;
import net.talveren.asdk.core.util.Url;
import net.talveren.asdk.stub.PlatformServer;

/** The sign-in jobs through AuthorizerPlugin, as Unity calls them, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AuthorizerPluginTest {
    /**
     * Collects what is sent to Unity; tests compare its await and sent text against ok and failed
     * lines.
     */
    private TestPlatform.Unity mUnity;
    private PlatformServer mServer;
    /**
     * A singleton, so sign-in state outlives each test instance; setUp and tearDown both sign out
     * to keep tests apart.
     */
    private final AuthorizerPlugin mPlugin = AuthorizerPlugin.getInstance();

    @Before
    public void setUp() throws Exception {
        mUnity = new TestPlatform.Unity();
        // Port 0 lets the system pick a free port; serverUrl is pointed at it after the plugin is
        // initialized.
        mServer = PlatformServer.start(0);
        TestPlatform.signOut();
        GreePlatformPlugin.getInstance().initialize(RuntimeEnvironment.getApplication());
        CoreData.put("serverUrl", mServer.getUrl());
        Robolectric.buildActivity(GreeCustomPlayerActivity.class).setup();
    }

    @After
    public void tearDown() {
        mUnity.restore();
        mServer.stop();
        TestPlatform.signOut();
        // Cleared so that the sandbox mode set by one test does not carry into the next.
        CoreData.put("developmentMode", null);
    }

    /**
     * A callback with denied=1 and no token, used to refuse the sign-in.
     */
    private static final Uri DENIED = Uri.parse("greeapp15265://start/get-accesstoken?denied=1");

    private static String ok(String object, String guid) {
        // One Unity message line: the object, the callback name, and JSON holding the guid and a
        // null result.
        return object + " OnSuccess {\"guid\":\"" + guid + "\",\"result\":null}\n";
    }

    private static String failed(String object, String guid) {
        return object + " OnFailure {\"guid\":\"" + guid + "\",\"result\":null}\n";
    }

    /** A token the stand-in never issued (or has revoked). */
    private static void putUnknownToken() {
        // Both token and secret are replaced, so signed requests carry a token the server rejects.
        CoreData.put("oauthAccessToken", "unknown");
        CoreData.put("oauthAccessTokenSecret", "unknown");
    }

    /** The next activity intent started, once there is one (bounded wait). */
    private static Intent nextStarted() throws Exception {
        // Up to 300 rounds of draining the platform thread and the main looper, sleeping 10 ms
        // between them; returns null if nothing starts, which the callers then fail on.
        for (int i = 0; i < 300; i++) {
            Wait.forPlatformThread();
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (intent != null) {
                return intent;
            }
            Thread.sleep(10);
        }
        return null;
    }

    /** Hands an intent to OAuthResponseRedirectActivity, as the system would. */
    private static void deliver(Intent intent) {
        Robolectric.buildActivity(OAuthResponseRedirectActivity.class, intent).setup();
    }

    /** What the browser would do with the authorize page: the callback it is sent on to. */
    private static Intent browse(Intent view) throws Exception {
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        HttpURLConnection page = (HttpURLConnection) new URL(view.getDataString()).openConnection();
        // Redirects are not followed, so the Location header, which holds the callback URL, can be
        // read; a 302 is required.
        page.setInstanceFollowRedirects(false);
        assertEquals(302, page.getResponseCode());
        return new Intent(Intent.ACTION_VIEW, Uri.parse(page.getHeaderField("Location")));
    }

    /** The user a signed request to the stand-in is made as, or the failure's status. */
    private String signedAs() throws Exception {
        final String[] user = new String[1];
        // The call is synchronous, so user[0] is set by the time it returns.
        new JsonClient().oauth(mServer.getUrl() + "/echo", "GET", null, true, new OnResponseCallbackInternal<String>() {
            public void onSuccess(int code, org.apache.http.HeaderIterator headers, String body) {
                try {
                    user[0] = new JSONObject(body).getString("user");
                } catch (org.json.JSONException e) {
                    // A body without a user fails the test instead of returning null.
                    throw new AssertionError(e);
                }
            }

            public void onFailure(int code, org.apache.http.HeaderIterator headers, String body) {
                user[0] = String.valueOf(code);
            }
        });
        return user[0];
    }

    @Test
    public void loginOnAFreshInstallSignsInALiteUserWithoutUi() throws Exception {
        // With no stored token, login completes with a single success message and starts no
        // activity.
        mPlugin.login("Auth", "g1");
        assertEquals(ok("Auth", "g1"), mUnity.await(1));
        assertTrue(mPlugin.isAuthorized());
        String token = mPlugin.getOAuthAccessToken();
        String userId = GreePlatform.getLocalUserId();
        // The new token signs requests as the same user that GreePlatform reports.
        assertEquals(userId, signedAs());
        JSONObject user = new JSONObject(GreePlatformPlugin.getInstance().getLocalUser());
        assertEquals(userId, user.getString("id"));
        assertEquals(1, user.getInt("userGrade"));

        // A second login while signed in succeeds and keeps the same token.
        mPlugin.login("Auth", "g2");
        assertEquals(ok("Auth", "g2"), mUnity.await(1));
        assertEquals(token, mPlugin.getOAuthAccessToken());
    }

    @Test
    public void directLoginRunsTheNormalUserSequenceThroughTheBrowserCallback() throws Exception {
        // Grade 2 goes through the browser, and an sso-require intent comes first.
        mPlugin.directLogin("Auth", "g1", 2);
        Intent ssoRequire = nextStarted();
        assertEquals(OAuthResponseRedirectActivity.class.getName(), ssoRequire.getComponent().getClassName());
        assertEquals("greeapp15265://sso-require", ssoRequire.getDataString());
        deliver(ssoRequire);
        Intent browser = nextStarted();
        // A null package leaves the choice of browser to the system.
        assertEquals(null, browser.getPackage());
        assertEquals("", mUnity.await(0));
        deliver(browse(browser));
        assertEquals(ok("Auth", "g1"), mUnity.await(1));
        assertEquals(2, GreePlatform.getLocalUser().getUserGrade());
        assertEquals(GreePlatform.getLocalUserId(), signedAs());
        // A denial arriving after success sends nothing, so a finished login is not reported
        // again.
        deliver(new Intent(Intent.ACTION_VIEW, DENIED));
        assertEquals("", mUnity.sent());
    }

    @Test
    public void deniedAndRefusedCallbacksEndInFailure() throws Exception {
        mPlugin.directLogin("Auth", "g1", 2);
        deliver(nextStarted());
        // The browser intent is taken and ignored; a denial is delivered instead.
        nextStarted();
        deliver(new Intent(Intent.ACTION_VIEW, DENIED));
        assertEquals(failed("Auth", "g1"), mUnity.await(1));

        mPlugin.directLogin("Auth", "g2", 2);
        deliver(nextStarted());
        Uri callback = browse(nextStarted()).getData();
        // The real token with a forged verifier fails.
        deliver(new Intent(Intent.ACTION_VIEW, Uri.parse("greeapp15265://start/get-accesstoken?oauth_token="
                + callback.getQueryParameter("oauth_token") + "&oauth_verifier=forged")));
        assertEquals(failed("Auth", "g2"), mUnity.await(1));
        assertFalse(mPlugin.isAuthorized());

        mPlugin.directLogin("Auth", "g3", 2);
        deliver(nextStarted());
        callback = browse(nextStarted()).getData();
        // A stale token with the real verifier also fails, so both parts have to match.
        deliver(new Intent(Intent.ACTION_VIEW, Uri.parse("greeapp15265://start/get-accesstoken?oauth_token=stale"
                + "&oauth_verifier=" + callback.getQueryParameter("oauth_verifier"))));
        assertEquals(failed("Auth", "g3"), mUnity.await(1));
        assertFalse(mPlugin.isAuthorized());

        // With a token the server does not know, login fails rather than starting a new sign-in.
        putUnknownToken();
        mPlugin.login("Auth", "g4");
        assertEquals(failed("Auth", "g4"), mUnity.await(1));
    }

    @Test
    public void logoutSignsInAgainAndDirectLogoutOnlySignsOut() throws Exception {
        mPlugin.login("Auth", "g1");
        mUnity.await(1);
        String token = mPlugin.getOAuthAccessToken();
        // logout reports success to the out object and then to the in object, and ends signed in
        // again with a new token.
        mPlugin.logout("Out", "In", "g2", "g3");
        assertEquals(ok("Out", "g2") + ok("In", "g3"), mUnity.await(2));
        assertNotEquals(token, mPlugin.getOAuthAccessToken());
        assertTrue(mPlugin.isAuthorized());

        mPlugin.directLogout("Out", "g4");
        assertEquals(ok("Out", "g4"), mUnity.await(1));
        assertFalse(mPlugin.isAuthorized());
        // When signed out, the local user is reported as an empty JSON object.
        assertEquals("{}", GreePlatformPlugin.getInstance().getLocalUser());

        putUnknownToken();
        // Signing out with an unknown token fails at the server, and the plugin is still signed
        // out afterwards.
        mPlugin.directLogout("Out", "g5");
        assertEquals(failed("Out", "g5"), mUnity.await(1));
        assertFalse(mPlugin.isAuthorized());
    }

    @Test
    public void upgradeRaisesTheGradeOrRefusesOtherGrades() throws Exception {
        mPlugin.login("Auth", "g1");
        mUnity.await(1);
        mPlugin.upgrade("Auth", "g2", 1);
        // Grade 1 is refused, with the reason as the result.
        assertEquals("Auth OnFailure {\"guid\":\"g2\",\"result\":\"Invalid user grade: 1\"}\n", mUnity.await(1));
        mPlugin.upgrade("Auth", "g3", 3);
        assertEquals(ok("Auth", "g3"), mUnity.await(1));
        assertEquals(3, GreePlatform.getLocalUser().getUserGrade());
    }

    @Test
    public void sandboxSignsInThroughTheBrowser() throws Exception {
        // In sandbox mode, login takes the browser route from a signed-out start.
        CoreData.put("developmentMode", "sandbox");
        assertTrue(mPlugin.isSandbox());
        mPlugin.login("Auth", "g1");
        Intent start = nextStarted();
        assertEquals("greeapp15265://start/request?target=browser", start.getDataString());
        deliver(start);
        deliver(browse(nextStarted()));
        assertEquals(ok("Auth", "g1"), mUnity.await(1));
    }

    @Test
    public void aFullUsersInstallIsSentToChooseItsAccount() throws Exception {
        mPlugin.login("Auth", "g1");
        mUnity.await(1);
        // After the upgrade to grade 2 and a sign-out, the next login opens SetupActivity instead
        // of signing in without UI.
        mPlugin.upgrade("Auth", "g2", 2);
        mUnity.await(1);
        mPlugin.directLogout("Out", "g3");
        mUnity.await(1);
        mPlugin.login("Auth", "g4");
        Intent setup = nextStarted();
        assertEquals(SetupActivity.class.getName(), setup.getComponent().getClassName());
        assertEquals(Url.getEnterAsLiteUser(), setup.getStringExtra("url"));
        // The page, after a rotation: its link starts a request token whose authorize page calls back.
        SetupActivity screen = Robolectric.buildActivity(SetupActivity.class, setup).setup().recreate().get();
        // The WebView is the first child of the first view inside the activity's content.
        WebView web = (WebView) ((ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        String page = new String(new URL(shadowOf(web).getLastLoadedUrl()).openStream().readAllBytes(), "UTF-8");
        // The greedy leading .* picks the last href on the page; the client returning true shows
        // it handled the link itself.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, page.replaceAll("(?s).*href=\"([^\"]+)\".*", "$1")));
        // Nothing is sent yet, because the link only started the request token.
        assertEquals("", mUnity.sent());
        // The last loaded URL is now the authorize page, and browse turns its redirect into the
        // callback.
        Uri callback = browse(new Intent(Intent.ACTION_VIEW, Uri.parse(shadowOf(web).getLastLoadedUrl()))).getData();
        // Passing the callback to the same client finishes the sign-in.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, callback.toString()));
        assertEquals(ok("Auth", "g4"), mUnity.await(1));
        assertEquals(2, GreePlatform.getLocalUser().getUserGrade());
    }
}
