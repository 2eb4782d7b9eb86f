/*
 * Runs Purchase requests end to end under Robolectric against a local PlatformServer. Each test
 * signs user 1001 in and stocks two shop items, then opens a purchase and answers its dialogs by
 * clicking their buttons. It then checks three things: the ordered log of listener calls and task
 * events, the server balance, and what Purchase.getStatus reports. mCalls is the one log shared by
 * the task-event listener and the request listener, so assertions see both kinds of entry in
 * arrival order. The wait helpers poll the main looper with bounded sleeps, because dialogs and
 * callbacks arrive only once posted work has run.
 */
package net.talveren.asdk.api.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import net.talveren.asdk.TestPlatform;
import net.talveren.asdk.api.GreePlatform;
import net.talveren.asdk.api.GreePlatformListener;
import net.talveren.asdk.api.GreeUser;
import net.talveren.asdk.billing.DepositActivity;
import net.talveren.asdk.stub.PlatformServer;

/** Purchases with coins from a small app, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    private PlatformServer mServer;
    private Activity mActivity;
    /**
     * Synchronized because entries may be added off the test thread while await reads size();
     * assertions compare its toString, e.g. "[event 105,1, event 105,2, success s1x2 s2x1]".
     */
    private final List<String> mCalls = Collections.synchronizedList(new ArrayList<String>());
    private final GreePlatformListener.TaskEventListener mEvents = new GreePlatformListener.TaskEventListener() {
        public void onEvent(Map<String, Object> param) {
            // Only events whose class type equals 105 are logged. Calling equals on the Integer,
            // not on the map value, means a missing or non-Integer class type is simply skipped.
            if (Integer.valueOf(105).equals(param.get(GreePlatformListener.CLASS_TYPE))) {
                mCalls.add("event 105," + param.get(GreePlatformListener.EVENT_TYPE));
            }
        }
    };
    /**
     * Consume id from whichever of the three callbacks ran last, later passed to status().
     */
    private String mConsumeId;

    /**
     * Each callback appends exactly one entry, so the counts given to await are one per callback
     * plus one per logged event.
     */
    private final Purchase.RequestListener mListener = new Purchase.RequestListener() {
        public void onSuccess(String consumeId, PaymentItem[] items) {
            mConsumeId = consumeId;
            mCalls.add("success " + describe(items));
        }

        public void onFailure(String consumeId, PaymentItem[] items, int errorCode) {
            mConsumeId = consumeId;
            // The error code comes before the items, e.g. "failure 1 s1x2 s2x1".
            mCalls.add("failure " + errorCode + " " + describe(items));
        }

        public void onCancel(String consumeId, PaymentItem[] items) {
            mConsumeId = consumeId;
            mCalls.add("cancel " + describe(items));
        }
    };

    @Before
    public void setUp() throws Exception {
        mServer = TestPlatform.start();
        // The same id is used for sign-in, the local user and every balance call, so balances and
        // deposit extras all refer to user 1001.
        TestPlatform.signIn(mServer, "1001");
        GreePlatform.setLocalUser(new GreeUser(new JSONObject().put("id", "1001")));
        // These prices match the PaymentItems built in newPurchase: 2 × 30 + 1 × 50 = 110 coins,
        // the total the tests assert.
        mServer.putShopItem("s1", "Sword", 30);
        mServer.putShopItem("s2", "Shield", 50);
        // Registered before any request so the first event of each purchase is logged.
        GreePlatform.instance().registerTaskEventListener(mEvents);
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        // The listener sits on the shared platform instance, so removing it keeps later tests'
        // events out of this instance's log.
        GreePlatform.instance().unRegisterTaskEventListener(mEvents);
        mServer.stop();
        TestPlatform.signOut();
    }

    /**
     * Joins id, "x" and quantity with spaces and trims the trailing one, e.g. sword × 2 and shield
     * × 1 give "s1x2 s2x1". A null array gives "null", as in the failed create; an empty array
     * gives "".
     */
    private static String describe(PaymentItem[] items) {
        if (items == null) {
            return "null";
        }
        StringBuilder text = new StringBuilder();
        for (PaymentItem item : items) {
            text.append(item.getShopItemId()).append("x").append(item.getQuantity()).append(" ");
        }
        return text.toString().trim();
    }

    /** Two swords and a shield, as the game lists them. */
    private Purchase newPurchase() {
        // 2 swords at 30 and 1 shield at 50 make the 110-coin total used throughout.
        PaymentItem sword = new PaymentItem("s1", "Sword", 30, 2);
        sword.mShopItemId = "s1";
        PaymentItem shield = new PaymentItem("s2", "Shield", 50, 1);
        shield.mShopItemId = "s2";
        return new Purchase(Arrays.asList(sword, shield), "game://paid");
    }

    /** Waits, bounded, until the latest dialog is an open one (not a progress dialog) other than before. */
    private AlertDialog awaitDialog(AlertDialog before) throws Exception {
        // At most 300 rounds of idle-then-sleep 10 ms. The main looper is idled first so a posted
        // dialog gets shown. ProgressDialog is an AlertDialog subclass, so it is excluded
        // explicitly. Skipping `before` lets a second dialog be found while the first is still the
        // latest.
        for (int i = 0; i < 300; i++) {
            ShadowLooper.idleMainLooper();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog != before && dialog.isShowing() && !(dialog instanceof android.app.ProgressDialog)) {
                return dialog;
            }
            Thread.sleep(10);
        }
        // Fails the test instead of letting it hang.
        throw new AssertionError("no dialog");
    }

    private void await(int n) throws Exception {
        // Gives up quietly after about 300 rounds; the following assertEquals then shows what did
        // arrive.
        for (int i = 0; i < 300 && mCalls.size() < n; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
    }

    private static String text(AlertDialog dialog) {
        // Assumes the dialog's set view is a TextView; the cast fails otherwise.
        return ((TextView) shadowOf(dialog).getView()).getText().toString();
    }

    /** The consume's status as Purchase.getStatus reports it. */
    private String status(String consumeId) throws Exception {
        // One-element array so the anonymous listener can hand its result back to this method.
        final String[] status = new String[1];
        Purchase.getStatus(mActivity, consumeId, new Purchase.StatusListener() {
            public void onSuccess(String consumeId, PaymentItem[] items, int s) {
                // Success gives "status items", e.g. "2 s1x2 s2x1" after a commit.
                status[0] = s + " " + describe(items);
            }

            public void onFailure(String consumeId, PaymentItem[] items, int errorCode) {
                status[0] = "failure " + errorCode;
            }
        });
        for (int i = 0; i < 300 && status[0] == null; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        // Still null if no answer came within the bound.
        return status[0];
    }

    @Test
    public void confirmedPurchaseCommits() throws Exception {
        mServer.setBalance("1001", 200);
        newPurchase().request(mActivity, mListener);
        AlertDialog dialog = awaitDialog(null);
        String text = text(dialog);
        // Total 110 = 2 × 30 + 50 and balance 200 as set above; the message is included so a
        // failure shows the whole text.
        for (String part : new String[] {"Sword", "Price: 30 coins", "Quantity: 2", "Shield", "Total: 110 coins",
                "Balance: 200 coins", "Terms of payment"}) {
            assertTrue(text, text.contains(part));
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Three entries: two task events, then the success callback.
        await(3);
        assertEquals("[event 105,1, event 105,2, success s1x2 s2x1]", mCalls.toString());
        // 200 − 110 = 90 after the commit.
        assertEquals(90, mServer.getBalance("1001"));
        assertEquals("2 s1x2 s2x1", status(mConsumeId));
        // An unknown consume id reaches onFailure with code 0.
        assertEquals("failure 0", status("unknown"));
    }

    @Test
    public void cancelCommitsNothing() throws Exception {
        mServer.setBalance("1001", 200);
        newPurchase().request(mActivity, mListener);
        awaitDialog(null).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        await(3);
        // On cancel, the callback comes before the third event, whereas on commit both events come
        // before success.
        assertEquals("[event 105,1, cancel s1x2 s2x1, event 105,3]", mCalls.toString());
        // A cancelled consume reports status 1, the same as one refused for too few coins.
        assertEquals("1 s1x2 s2x1", status(mConsumeId));
    }

    @Test
    public void tooFewCoinsStartTheDepositScreen() throws Exception {
        // No balance is set for 1001 here; the request fails with code 1 and no confirmation
        // dialog, so only one entry is awaited.
        newPurchase().request(mActivity, mListener);
        await(1);
        assertEquals("[failure 1 s1x2 s2x1]", mCalls.toString());
        Intent deposit = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(DepositActivity.class.getName(), deposit.getComponent().getClassName());
        assertEquals("1001", deposit.getStringExtra("user_id"));
        assertEquals("15265", deposit.getStringExtra("app_id"));
        // consume_coin carries the full 110-coin total as a long.
        assertEquals(110L, deposit.getLongExtra("consume_coin", 0));
        assertEquals("1 s1x2 s2x1", status(mConsumeId));
    }

    @Test
    public void underAgeAndNoBirthdayAlertBeforeTheCommit() throws Exception {
        mServer.setBalance("1001", 300);
        // User status 1 makes a minors' notice appear after the purchase is confirmed.
        mServer.setUserStatus("1001", 1);
        newPurchase().request(mActivity, mListener);
        AlertDialog purchase = awaitDialog(null);
        purchase.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AlertDialog alert = awaitDialog(purchase);
        assertTrue(text(alert).contains("Information for minors"));
        // Balance still 300 proves the commit waits until the notice is accepted.
        assertEquals(300, mServer.getBalance("1001"));
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(3);
        assertEquals("[event 105,1, event 105,2, success s1x2 s2x1]", mCalls.toString());

        mCalls.clear();
        // Status 2 gives the birthday notice. requestWithoutConfirmation skips the purchase
        // dialog, so that notice is the first new dialog; passing the old alert stops awaitDialog
        // from returning it again.
        mServer.setUserStatus("1001", 2);
        newPurchase().requestWithoutConfirmation(mActivity, mListener);
        alert = awaitDialog(alert);
        assertTrue(text(alert).contains("register your birthday"));
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        await(3);
        assertEquals("[event 105,1, cancel s1x2 s2x1, event 105,3]", mCalls.toString());
        // 300 − 110 = 190 from the first purchase; the cancelled second one leaves it unchanged.
        assertEquals(190, mServer.getBalance("1001"));
    }

    @Test
    public void commitStatusesAndAFailedCreate() throws Exception {
        mServer.setBalance("1001", 200);
        // Status 3 ends as a cancel and status 4 as failure 2, each after events 1 and 2. Neither
        // changes the 200 balance.
        for (int status : new int[] {3, 4}) {
            newPurchase().request(mActivity, mListener);
            AlertDialog dialog = awaitDialog(null);
            // Set after the dialog is open but before the click, so it affects only the commit
            // step.
            mServer.setUncommittedConsumes("1001", status);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Waits for three entries beyond those already logged by earlier rounds.
            await(mCalls.size() + 3);
            // Clears the latest dialog so the next round's awaitDialog(null) cannot return this
            // one.
            ShadowAlertDialog.reset();
        }
        assertEquals("[event 105,1, event 105,2, cancel s1x2 s2x1, event 105,1, event 105,2, failure 2 s1x2 s2x1]",
                mCalls.toString());
        assertEquals(200, mServer.getBalance("1001"));

        mCalls.clear();
        // Creating from an unknown shop item id fails with code 0 and null items, before any event
        // is logged.
        new Purchase(new String[] {"nosuchitem"}, "game://paid").request(mActivity, mListener);
        await(1);
        assertEquals("[failure 0 null]", mCalls.toString());
        // A progress dialog was shown during the attempt but is closed by the time the failure is
        // reported.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog);
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
