package net.talveren.asdk.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.LinearLayout;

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
import net.talveren.asdk.api.GreePlatform;
import net.talveren.asdk.api.GreeUser;
import net.talveren.asdk.core.RR;
import net.talveren.asdk.core.wallet.Deposit;
import net.talveren.asdk.stub.PlatformServer;

/** The deposit screen as Deposit.launchDepositPopup starts it, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class DepositTest {
    private PlatformServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = TestPlatform.start();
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
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private AlertDialog awaitAlert() throws Exception {
        for (int i = 0; i < 300; i++) {
            ShadowLooper.idleMainLooper();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog.isShowing() && !(dialog instanceof android.app.ProgressDialog)) {
                return dialog;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no alert");
    }

    @Test
    public void withoutATokenTheSignInScreenComesFirst() throws Exception {
        DepositActivity deposit = Robolectric.buildActivity(DepositActivity.class, launch()).setup().get();
        Intent setup = shadowOf(deposit).getNextStartedActivity();
        assertEquals(BillingSetupActivity.class.getName(), setup.getComponent().getClassName());
        String url = setup.getStringExtra("url");
        assertTrue(url, url.startsWith(mServer.getUrl() + "/auth/relogin?app_id=15265&context="));
        assertTrue(url, url.endsWith("&user_id=1001"));
    }

    @Test
    public void anotherUsersIdOrMissingExtrasShowTheIntentError() throws Exception {
        TestPlatform.signIn(mServer, "1001");
        Intent noAppId = launch();
        noAppId.removeExtra("app_id");
        for (Intent intent : new Intent[] {launch().putExtra("user_id", "2002"), noAppId}) {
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
        mServer.setBalance("1001", 50);
        DepositActivity deposit = Robolectric.buildActivity(DepositActivity.class, launch()).setup().get();
        LinearLayout products = (LinearLayout) deposit.findViewById(RR.id("gree_deposit_products"));
        for (int i = 0; i < 300 && products.getChildCount() == 0; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        products.getChildAt(0).performClick();
        AlertDialog alert = awaitAlert();
        assertEquals("The purchase was not completed. No coins were added.", shadowOf(alert).getMessage().toString());
        assertEquals(50, mServer.getBalance("1001"));

        ShadowAlertDialog.reset();
        mServer.setUserStatus("1001", 1);
        products.getChildAt(0).performClick();
        assertEquals("Under age", shadowOf(awaitAlert()).getTitle().toString());
    }
}
