package net.talveren.asdk.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * STAND-IN for Play's in-app billing helper, with the members the deposit screen calls. There is
 * no store behind it: setup succeeds and every purchase ends unpaid (the user cancelled); nothing
 * is ever bought.
 */
public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int IABHELPER_USER_CANCELLED = -1005;

    private boolean mDisposed;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public IabHelper(Context context, String base64PublicKey) {
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
    }

    /** Ends unpaid at once: the listener gets a cancelled purchase and no order. */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) {
        if (mDisposed) {
            throw new IllegalStateException("IabHelper was disposed of");
        }
        listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled. (" + sku + ")"), null);
    }

    /** No purchase screen was started, so no result is this helper's. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
        mDisposed = true;
    }
}
