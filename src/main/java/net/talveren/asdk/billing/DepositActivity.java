/*
 * Setup flow: setup() checks the intent's extras, start() checks the user and builds the layout
 * and the billing helper, and a successful helper setup waits for BillingResource before listing
 * products. Each product button leads to buy(), which asks UserStatus and only then starts the
 * store's purchase flow. The store's result comes back through onActivityResult to the helper,
 * which reports it to mPurchaseFinishedListener. mHelper and mResourceListener are shared across
 * these steps, and the listener is unregistered both when products are shown and when the activity
 * is destroyed.
 */
package net.talveren.asdk.billing;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import net.talveren.asdk.billing.util.IabHelper;
import net.talveren.asdk.billing.util.IabResult;
import net.talveren.asdk.billing.util.Purchase;
import net.talveren.asdk.core.Core;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.RR;
import net.talveren.asdk.core.ui.ProgressDialog;
import net.talveren.asdk.core.util.CoreData;

import org.apache.http.HeaderIterator;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The deposit screen, started by core.wallet.Deposit: buys coins through Play's in-app billing for
 * the game's user named in the intent, who must be the signed-in user. It lists the coin products
 * of the wallet's resources (products.json) with the history page, and asks UserStatus before each
 * purchase.
 */
public class DepositActivity extends AbstractAuthorizeActivity {
    private static final String TAG = DepositActivity.class.getSimpleName();
    /**
     * Read from the cache directory by readCache; the file's layout is expected to be {"products":
     * [{"product_id": ..., "coins": ...}]}.
     */
    private static final String PRODUCTS_JSON = "products.json";
    /**
     * The request code given to launchPurchaseFlow; the helper gets it back through
     * onActivityResult and uses it to match the result to the purchase.
     */
    private static final int REQUEST_PURCHASE = 10001;

    /**
     * Kept as a field so the same instance can be removed from the BillingResource singleton,
     * which holds registered listeners until they are removed.
     */
    private BillingResource.ResourceDownloadListener mResourceListener;

    /** The extras must name the user and the application. */
    @Override
    protected boolean setup() {
        // With a bad intent the error dialog is shown, and its button finishes the activity.
        if (!CallerInfo.initialize(getIntent())) {
            showIntentError();
            return false;
        }
        return true;
    }

    /** Runs once signed in: the intent's user must be the signed-in user. */
    @Override
    protected void start() {
        // The user is checked again here because start() runs only after sign-in.
        if (!CallerInfo.isValidUserId()) {
            showIntentError();
            return;
        }
        setContentView(RR.layout("gree_deposit"));
        // The needed-coins line is filled only for a positive amount; zero or less leaves the
        // layout's own text.
        if (CallerInfo.getConsumeCoin() > 0) {
            ((TextView) findViewById(RR.id("gree_deposit_needed")))
                    .setText(getString(RR.string("gree_deposit_needed"), CallerInfo.getConsumeCoin()));
        }
        mHelper = new IabHelper(this, CoreData.get("iabPublicKey"));
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                // On a failed setup no products are listed, so no purchase can start.
                if (result.isFailure()) {
                    showAlert(getString(RR.string("gree_alert_error_title")), result.getMessage());
                    return;
                }
                showWhenResourcesReady();
            }
        });
    }

    /** Shows the products and the history once BillingResource has stored its files. */
    private void showWhenResourcesReady() {
        mResourceListener = new BillingResource.ResourceDownloadListener() {
            @Override
            public void onComplete() {
                // Posted to the main thread because showProducts changes views.
                Core.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showProducts();
                    }
                });
            }
        };
        BillingResource resource = BillingResource.getInstance();
        // The listener is registered before isReady is checked, so a download finishing in between
        // is not missed. If both paths fire, showProducts runs twice; the listener removal and
        // removeAllViews keep the list from doubling.
        resource.addResourceDownloadListener(mResourceListener);
        if (resource.isReady()) {
            showProducts();
        }
    }

    private void showProducts() {
        BillingResource resource = BillingResource.getInstance();
        resource.removeResourceDownloadListener(mResourceListener);
        // The download can complete after the user has left the screen.
        if (isFinishing()) {
            return;
        }
        ((TextView) findViewById(RR.id("gree_deposit_history"))).setText(Html.fromHtml(resource.getHistoryData()));
        LinearLayout list = (LinearLayout) findViewById(RR.id("gree_deposit_products"));
        // Clears buttons from an earlier call so each product appears once.
        list.removeAllViews();
        try {
            // A missing file, bad JSON or a missing key jumps to the catch; buttons already added
            // stay on screen.
            JSONArray products = new JSONObject(readCache(PRODUCTS_JSON)).getJSONArray("products");
            for (int i = 0; i < products.length(); i++) {
                // Final so the click listener can capture this product's id.
                final String productId = products.getJSONObject(i).getString("product_id");
                Button button = new Button(this);
                button.setText(getString(RR.string("gree_deposit_product"), products.getJSONObject(i).getLong("coins")));
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        buy(productId);
                    }
                });
                list.addView(button);
            }
        } catch (Exception e) {
            GLog.printStackTrace(TAG, e);
            showAlert(getString(RR.string("gree_alert_error_title")), getString(RR.string("gree_alert_system_error_message")));
        }
    }

    /** A file of the wallet's resources, from the cache directory BillingResource stores them in. */
    private static String readCache(String name) throws IOException {
        // The whole file is read into one array sized by its length.
        File file = new File(Core.getInstance().getContext().getCacheDir(), name);
        InputStream in = new FileInputStream(file);
        try {
            byte[] bytes = new byte[(int) file.length()];
            int read = 0;
            // read may return fewer bytes than asked, so it loops until the array is full; on an
            // early end of file only the bytes read are decoded.
            while (read < bytes.length) {
                int n = in.read(bytes, read, bytes.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            return new String(bytes, 0, read, "UTF-8");
        } finally {
            in.close();
        }
    }

    /** Asks UserStatus whether the user may buy; only a valid user (status 0) goes on to the store. */
    void buy(final String productId) {
        // The progress dialog covers the screen while the status request runs; both callbacks
        // dismiss it.
        final ProgressDialog progress = new ProgressDialog(this);
        progress.init(null, null, false);
        progress.show();
        UserStatus.requestUserStatus(productId, new UserStatus.UserStatusListener() {
            @Override
            public void onSuccess(UserStatus result) {
                progress.dismiss();
                int status;
                // A status that cannot be read takes the failure path, with code 0 and no headers,
                // so the user sees the same system-error alert.
                try {
                    status = result.getUserStatus();
                } catch (RuntimeException e) {
                    onFailure(0, null, e.getMessage());
                    return;
                }
                // A non-zero status shows the server's own title and message; for example, status
                // 2 shows that alert and starts no purchase.
                if (status != 0) {
                    showAlert(result.getTitle(), result.getMessage());
                } else if (mHelper != null) {
                    // CallerInfo's developer payload is attached to the purchase.
                    mHelper.launchPurchaseFlow(DepositActivity.this, productId, REQUEST_PURCHASE,
                            mPurchaseFinishedListener, CallerInfo.getDeveloperPayload());
                }
            }

            @Override
            public void onFailure(int responseCode, HeaderIterator headers, String response) {
                progress.dismiss();
                GLog.w(TAG, "user status failed: " + responseCode + " " + response);
                showAlert(getString(RR.string("gree_alert_error_title")), getString(RR.string("gree_alert_system_error_message")));
            }
        });
    }

    /**
     * An order the store completed just closes the screen (nothing here sends it to the server); one
     * it did not complete shows the unpaid alert.
     */
    private final IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase info) {
            if (result.isFailure()) {
                GLog.d(TAG, "purchase not completed: " + result.getMessage());
                showAlert(null, getString(RR.string("gree_deposit_unpaid")));
                return;
            }
            // A completed order only closes the screen.
            finish();
        }
    };

    @Override
    protected void onDestroy() {
        // Null when start() never got as far as waiting for resources.
        if (mResourceListener != null) {
            BillingResource.getInstance().removeResourceDownloadListener(mResourceListener);
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result goes to the superclass when there is no helper, or when the helper does not
        // claim it.
        if (mHelper == null || !mHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void showIntentError() {
        CallerInfo.showIntentError(this, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
    }

    private void showAlert(String title, String message) {
        // The OK button only dismisses the dialog; the screen stays open.
        new AlertDialog.Builder(this).setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.ok, null).show();
    }
}
