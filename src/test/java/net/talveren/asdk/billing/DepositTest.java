/*
 * Drives DepositActivity from the intent that Deposit.launchDepositPopup starts, using Robolectric
 * activities and a test platform server. In the first test no token is held, so the deposit screen
 * hands off to BillingSetupActivity's relogin page; the test follows the page's link and the
 * authorization redirect through the web view client, and the deposit screen then fills its
 * product list. Other tests cover intent errors, and a coin purchase that ends unpaid and is later
 * stopped by the user status. The helpers wait in bounded polls for an alert, the product list and
 * the downloaded resources. tearDown signs out and resets BillingResource's singleton.
 */
package net.talveren.asdk.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.apache.http.HeaderIterator;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import net.talveren.asdk.TestPlatform;
import net.talveren.asdk.Wait;
import net.talveren.asdk.api.GreePlatform;
import net.talveren.asdk.api.GreeUser;
import net.talveren.asdk.core.RR;
import net.talveren.asdk.core.request.OnResponseCallbackInternal;
import net.talveren.asdk.core.util.DeviceInfo;
import net.talveren.asdk.core.wallet.Deposit;
import net.talveren.asdk.stub.PlatformServer;

/** The deposit screen as Deposit.launchDepositPopup starts it, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class DepositTest {
    private PlatformServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = TestPlatform.start();
        // Only a local user is set, with no token, so the relogin test starts signed out, while
        // the other tests sign in themselves.
        GreePlatform.setLocalUser(new GreeUser(new JSONObject().put("id", "1001")));
    }

    @After
    public void tearDown() throws Exception {
        mServer.stop();
        TestPlatform.signOut();
        java.lang.reflect.Field instance = BillingResource.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** The intent Deposit.launchDepositPopup starts. */
    private Intent launch() {
        Deposit.launchDepositPopup(RuntimeEnvironment.getApplication(), "15265", 110);
        // Robolectric records the started activity instead of running it, so the intent is read
        // back here.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private AlertDialog awaitAlert() throws Exception {
        for (int i = 0; i < 300; i++) {
            ShadowLooper.idleMainLooper();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // ProgressDialog is an AlertDialog subclass; it is skipped so that only the message
            // dialog that follows is returned.
            if (dialog != null && dialog.isShowing() && !(dialog instanceof android.app.ProgressDialog)) {
                return dialog;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no alert");
    }

    /** The deposit screen's product list once it is filled (bounded wait). */
    private static LinearLayout awaitProducts(DepositActivity deposit) throws Exception {
        for (int i = 0; i < 300; i++) {
            // The product list is filled after background work, so the platform thread is drained
            // before the main looper runs.
            Wait.forPlatformThread();
            ShadowLooper.idleMainLooper();
            LinearLayout products = (LinearLayout) deposit.findViewById(RR.id("gree_deposit_products"));
            if (products != null && products.getChildCount() > 0) {
                return products;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no products");
    }

    /**
     * Waits, bounded, until BillingResource has stored its files, and copies them to this test's
     * cache directory, where the deposit screen reads them (BillingResource's is fixed by the first
     * test that loads the class).
     */
    private static void awaitResources() throws Exception {
        // At most 300 rounds of 10 ms until the download reports ready.
        for (int i = 0; i < 300 && !BillingResource.getInstance().isReady(); i++) {
            Thread.sleep(10);
        }
        for (String name : new String[] {"products.json", BillingResource.HISTORY_HTML}) {
            // REPLACE_EXISTING lets the copy overwrite files an earlier test left in the
            // application cache.
            Files.copy(new File(BillingTest.cacheDir(), name).toPath(), new File(RuntimeEnvironment.getApplication().getCacheDir(), name).toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** The sign-in screen of the intent: its dismiss button, then its web view. */
    private static ViewGroup signInScreen(Intent intent) {
        BillingSetupActivity screen = Robolectric.buildActivity(BillingSetupActivity.class, intent).setup().get();
        // The first child of the content frame is the screen's own root, whose children are the
        // dismiss button at 0 and the web view at 1.
        return (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void withoutATokenTheReloginPageSignsTheUserInAndTheDepositScreenStarts() throws Exception {
        // the install's uuid, as an earlier sign-in left it
        DeviceInfo.updateUuid(new OnResponseCallbackInternal<String>() {
            public void onSuccess(int code, HeaderIterator headers, String uuid) {
            }

            public void onFailure(int code, HeaderIterator headers, String body) {
            }
        });
        Wait.forPlatformThread();
        ShadowLooper.idleMainLooper();
        // On the first launch the deposit screen opens the sign-in screen, and dismissing that
        // finishes both screens.
        DepositActivity dismissed = Robolectric.buildActivity(DepositActivity.class, launch()).setup().get();
        ViewGroup screen = signInScreen(shadowOf(dismissed).getNextStartedActivity());
        screen.getChildAt(0).performClick();
        assertTrue(((Activity) screen.getContext()).isFinishing());
        assertTrue(dismissed.isFinishing());

        DepositActivity deposit = Robolectric.buildActivity(DepositActivity.class, launch()).setup().get();
        Intent setup = shadowOf(deposit).getNextStartedActivity();
        assertEquals(BillingSetupActivity.class.getName(), setup.getComponent().getClassName());
        String url = setup.getStringExtra("url");
        // The relogin URL carries the app id from the launch and the uuid as context, and ends
        // with the local user's id.
        assertTrue(url, url.startsWith(mServer.getUrl() + "/auth/relogin?app_id=15265&context=" + DeviceInfo.getUuid()));
        assertTrue(url, url.endsWith("&user_id=1001"));
        awaitResources();
        screen = signInScreen(setup);
        WebView web = (WebView) screen.getChildAt(1);
        // The page is fetched straight from the server because the shadow web view only records
        // the URL it was given.
        String page = new String(new URL(shadowOf(web).getLastLoadedUrl()).openStream().readAllBytes(), "UTF-8");
        // The greedy leading .* makes the regex capture the last href on the page, and a true
        // result means the client handled that URL itself.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, page.replaceAll("(?s).*href=\"([^\"]+)\".*", "$1")));
        Wait.forPlatformThread();
        ShadowLooper.idleMainLooper();
        // Redirects are not followed, so the 302 and its Location header can be read and passed to
        // the web view client, which finishes the sign-in.
        HttpURLConnection authorize = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
        authorize.setInstanceFollowRedirects(false);
        assertEquals(302, authorize.getResponseCode());
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, authorize.getHeaderField("Location")));
        awaitProducts(deposit);
        // The sign-in screen has finished, user 1001 is signed in, and the deposit screen shows
        // the 110 coins from the launch.
        assertTrue(((Activity) screen.getContext()).isFinishing());
        assertEquals("1001", GreePlatform.getLocalUserId());
        assertEquals("110 coins are needed.", ((TextView) deposit.findViewById(RR.id("gree_deposit_needed"))).getText().toString());
    }

    @Test
    public void anotherUsersIdOrMissingExtrasShowTheIntentError() throws Exception {
        TestPlatform.signIn(mServer, "1001");
        Intent noAppId = launch();
        // The second intent lacks app_id.
        noAppId.removeExtra("app_id");
        // The first intent names user 2002 while 1001 is signed in; both must end in the same
        // error.
        for (Intent intent : new Intent[] {launch().putExtra("user_id", "2002"), noAppId}) {
            // Cleared each round so the alert found belongs to this intent.
            ShadowAlertDialog.reset();
            DepositActivity deposit = Robolectric.buildActivity(DepositActivity.class, intent).setup().get();
            AlertDialog error = awaitAlert();
            assertEquals("The request could not be handled. Please try again from the start.",
                    shadowOf(error).getMessage().toString());
            error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            assertTrue(deposit.isFinishing());
        }
    }

    @Test
    public void aCoinPurchaseAsksUserStatusAndEndsUnpaid() throws Exception {
        TestPlatform.signIn(mServer, "1001");
        // A balance of 50 that must be unchanged after the purchase fails.
        mServer.setBalance("1001", 50);
        DepositActivity deposit = Robolectric.buildActivity(DepositActivity.class, launch()).setup().get();
        LinearLayout products = awaitProducts(deposit);
        // Taps the first product in the list.
        products.getChildAt(0).performClick();
        AlertDialog alert = awaitAlert();
        assertEquals("The purchase was not completed. No coins were added.", shadowOf(alert).getMessage().toString());
        assertEquals(50, mServer.getBalance("1001"));

        ShadowAlertDialog.reset();
        // With status 1, the next tap shows an alert titled with that status's title.
        mServer.setUserStatus("1001", 1);
        products.getChildAt(0).performClick();
        assertEquals("Under age", shadowOf(awaitAlert()).getTitle().toString());
    }
}
