/*
 * Runs Play billing v1 flows through V1BillingService, with a MarketBillingService test service
 * bound in place of the store and a test platform server. setUp routes the store's bind intent to
 * the market's binder, so the billing code's bindService reaches it. Robolectric only records the
 * services the code starts, so pump hands each started intent to mBilling.onStartCommand while
 * idling the main looper. Market notifications become receipts and order states in
 * PurchaseDatabase, which storedStates and storedReceipts read back. The resend, deposit dialog
 * and commit paths send stored receipts to the server and confirm them with the market.
 */
package net.talveren.asdk.billing.v1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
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
import net.talveren.asdk.billing.PurchaseDatabase;
import net.talveren.asdk.billing.ReceiptData;
import net.talveren.asdk.core.wallet.Deposit;
import net.talveren.asdk.stub.MarketBillingService;
import net.talveren.asdk.stub.PlatformServer;

/** Play billing v1 from a small app: the market and the server are the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class V1BillingTest {
    private PlatformServer mServer;
    private MarketBillingService mMarket;
    private Application mApp;
    private Activity mActivity;
    /** The billing service as the system runs it for the started intents. */
    private V1BillingService mBilling;
    /**
     * Start ids grow by one for each intent delivered by hand.
     */
    private int mStartId;

    @Before
    public void setUp() throws Exception {
        mServer = TestPlatform.start();
        mApp = RuntimeEnvironment.getApplication();
        Wait.forPlatformThread();
        TestPlatform.signIn(mServer, "1001");
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        mMarket = Robolectric.buildService(MarketBillingService.class).create().get();
        // Any bindService for this action and package gets the market's binder.
        shadowOf(mApp).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "MarketBillingService"), mMarket.onBind(null));
        mBilling = Robolectric.buildService(V1BillingService.class).create().get();
    }

    @After
    public void tearDown() {
        // Drops the service's connection before the server is stopped.
        mBilling.onServiceDisconnected(null);
        mServer.stop();
    }

    /** Runs the main looper and the services the receiver starts until done, bounded. */
    private void pump(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Intent started;
            // Every intent queued since the last round is delivered before the next idle.
            while ((started = shadowOf(mApp).getNextStartedService()) != null) {
                mBilling.onStartCommand(started, 0, ++mStartId);
            }
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /** The stored orders' states, sorted. */
    private List<String> storedStates() {
        List<String> states = new ArrayList<String>();
        synchronized (PurchaseDatabase.class) {
            // Opening and closing PurchaseDatabase first creates the file and its tables, so the
            // raw open below finds them.
            new PurchaseDatabase(mApp).close();
        }
        // Flag 0 is OPEN_READWRITE; the table is read directly to get the state column.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(mApp.getDatabasePath("gree_purchase.db").getPath(), null, 0);
        Cursor cursor = db.rawQuery("SELECT state FROM orders", null);
        while (cursor.moveToNext()) {
            states.add(cursor.getString(0));
        }
        cursor.close();
        db.close();
        Collections.sort(states);
        return states;
    }

    private int storedReceipts() {
        PurchaseDatabase db = new PurchaseDatabase(mApp);
        List<ReceiptData> receipts = db.getUncompletedReceipt();
        db.close();
        // A null list counts as no receipts.
        return receipts == null ? 0 : receipts.size();
    }

    @Test
    public void notificationStoresOrdersAsSendingOrCancelled() throws Exception {
        // Two notifications, differing only in their flag, give one stored order each with a
        // different state.
        mMarket.notifyOrder(mApp.getPackageName(), "coins100", false);
        mMarket.notifyOrder(mApp.getPackageName(), "coins500", true);
        pump(() -> storedStates().size() == 2);
        assertEquals(List.of("Cancelled", "Sending"), storedStates());

        // signed data with a nonce the service did not make, or without orders, is not stored
        mBilling.onStartCommand(new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED")
                .putExtra("inapp_signed_data", new JSONObject().put("nonce", 42).put("orders", new JSONArray().put(new JSONObject()
                        .put("notificationId", "n").put("orderId", "o").put("packageName", mApp.getPackageName())
                        .put("productId", "p").put("purchaseTime", 1))).toString())
                .putExtra("inapp_signature", "s"), 0, ++mStartId);
        mBilling.onStartCommand(new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED")
                .putExtra("inapp_signed_data", "{\"nonce\":" + V1BillingService.Security.generateNonce() + ",\"orders\":[]}")
                .putExtra("inapp_signature", "s"), 0, ++mStartId);
        // There is no change to wait for, so a fixed sleep lets both intents be handled before the
        // counts are checked.
        Thread.sleep(200);
        assertEquals(2, storedReceipts());
        assertEquals(2, storedStates().size());
    }

    @Test
    public void checkBillingSupportedAndRestoreTransactions() throws Exception {
        // the service is not bound yet: the request waits for the connection
        assertTrue(V1BillingServiceInvoker.checkBillingSupported(mBilling));
        assertFalse(mBilling.isV1BillingSupported());
        pump(() -> mBilling.isV1BillingSupported());
        mMarket.setBillingSupported(false);
        assertTrue(V1BillingServiceInvoker.checkBillingSupported(mBilling));
        assertFalse(mBilling.isV1BillingSupported());

        mMarket.notifyOrder(mApp.getPackageName(), "coins500", true);
        ShadowLooper.idleMainLooper();
        // The notification's intents are discarded, so the order can only be stored through the
        // restore.
        shadowOf(mApp).clearStartedServices();
        assertTrue(V1BillingServiceInvoker.restoreTransactions(mBilling));
        pump(() -> storedReceipts() == 1);
        // The answered restore request has been removed from the sent list.
        assertTrue(V1BillingServiceInvoker.sSentRequests.isEmpty());

        // an unknown response code is an error: the orders that follow it are not stored
        assertTrue(V1BillingServiceInvoker.restoreTransactions(mBilling));
        ShadowLooper.idleMainLooper();
        // The first started service is the restore's response code, which is replaced here with
        // 99.
        Intent response = shadowOf(mApp).getNextStartedService();
        assertEquals("com.android.vending.billing.RESPONSE_CODE", response.getAction());
        mBilling.onStartCommand(response.putExtra("response_code", 99), 0, ++mStartId);
        // A request answered with an error is also removed.
        assertTrue(V1BillingServiceInvoker.sSentRequests.isEmpty());
        // The next started service carries the restored orders.
        mBilling.onStartCommand(shadowOf(mApp).getNextStartedService(), 0, ++mStartId);
        Thread.sleep(200);
        assertEquals(1, storedReceipts());
    }

    /** Records the outcomes of a resend. */
    static class Outcome implements UncommittedV1OrderResender.V1ResendListener, Deposit.ResendingOrderListener, V1Commit.V1CommitListener {
        final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

        public void onCompleted() {
            calls.add("completed");
        }

        public void onFailed(ReceiptData receipt) {
            calls.add("failed " + receipt.getJson().contains("coins100"));
        }

        public void onFailed() {
            calls.add("failed");
        }

        public void onNotFound() {
            calls.add("notFound");
        }

        public void onCancelled() {
            calls.add("cancelled");
        }

        public void onSuccess(PurchaseStateChanged purchaseState, int serverStatus, String response) {
            calls.add("status " + serverStatus);
        }

        public void onFailure(int code, org.apache.http.HeaderIterator headers, String response) {
            calls.add("failure " + code);
        }
    }

    @Test
    public void resenderStopsAtTheOrderTheServerRefuses() throws Exception {
        Outcome outcome = new Outcome();
        // With no stored receipts, notFound is reported before execute returns, without pumping.
        new UncommittedV1OrderResender().execute(mBilling, outcome);
        assertEquals(List.of("notFound"), outcome.calls);

        // The server learns the order id that the notification returned.
        mServer.registerV1Order(mMarket.notifyOrder(mApp.getPackageName(), "coins100", false));
        pump(() -> storedReceipts() == 1);
        mServer.registerV1Order(mMarket.notifyOrder(mApp.getPackageName(), "coins500", true));
        pump(() -> storedReceipts() == 2);
        new UncommittedV1OrderResender().execute(mBilling, outcome);
        pump(() -> outcome.calls.size() == 2);
        // The second call is the failure, for the coins100 receipt, and nothing was committed,
        // confirmed or removed.
        assertEquals("failed true", outcome.calls.get(1));
        assertTrue(mServer.getCommittedV1Orders("1001").isEmpty());
        assertTrue(mMarket.getConfirmed().isEmpty());
        assertEquals(2, storedReceipts());
    }

    @Test
    public void depositAsksBeforeResending() throws Exception {
        String orderId = mMarket.notifyOrder(mApp.getPackageName(), "coins500", true);
        mServer.registerV1Order(orderId);
        pump(() -> storedReceipts() == 1);
        // Drops the service's connection; the resend below must make its own.
        mBilling.onServiceDisconnected(null);
        PurchaseDatabase db = new PurchaseDatabase(mApp);
        ReceiptData receipt = db.getUncompletedReceipt().get(0);
        db.close();

        Outcome outcome = new Outcome();
        Deposit.showResendingOrderDialog(mActivity, "12345", outcome);
        // The negative button only reports cancelled.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("cancelled"), outcome.calls);

        Deposit.showResendingOrderDialog(mActivity, "12345", outcome);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits for both the completion callback and the market's confirmation of the order.
        pump(() -> outcome.calls.size() == 2 && mMarket.getConfirmed().size() == 1);
        assertEquals("completed", outcome.calls.get(1));
        assertEquals(List.of(orderId), mServer.getCommittedV1Orders("1001"));
        // The receipt is removed once committed and confirmed.
        assertEquals(0, storedReceipts());
        // The resend's own connection to the market was unbound when it finished.
        assertEquals(1, shadowOf(mApp).getUnboundServiceConnections().size());

        Deposit.showResendingOrderDialog(mActivity, "12345", outcome);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Nothing is left to resend.
        assertEquals("notFound", outcome.calls.get(2));

        // the order is 1001's now: another user's commit of it is refused
        TestPlatform.signIn(mServer, "2002");
        // The saved receipt is committed straight to the server as 2002; the refusal comes to
        // onSuccess as server status -3, the fourth recorded call.
        new V1Commit(mApp).request(receipt.getJson(), receipt.getSignature(), outcome);
        pump(() -> outcome.calls.size() == 4);
        assertEquals("status -3", outcome.calls.get(3));
    }
}
