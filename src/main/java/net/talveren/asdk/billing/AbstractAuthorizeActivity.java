/*
 * Base activity for billing screens: on creation it sets up billing URLs and resources and runs
 * the subclass's setup() check. It then calls start() at once if an OAuth access token exists, or
 * first runs BillingSetupActivity and reacts to its outcome. Success leads to start(), cancel
 * leads to cancel() and an error leads to error(), and by default both of the last two finish the
 * activity. Any in-app billing helper a subclass stores in mHelper is disposed in onDestroy.
 */
package net.talveren.asdk.billing;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import net.talveren.asdk.billing.util.IabHelper;
import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.auth.IAuthorizer;
import net.talveren.asdk.core.auth.SetupActivity;

abstract class AbstractAuthorizeActivity extends Activity {

    // The helper object
    protected IabHelper mHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.v("GreeBillingLib", "3.7.6");
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // BillingResource creates its singleton only when none exists, so the resource download
        // starts once per process even if many activities are created.
        BillingUrl.initialize();
        BillingResource.initialize();

        // When setup() returns false, neither start() nor the setup flow runs.
        if (!setup()) {
            return;
        }

        if (Injector.getInstance(IAuthorizer.class).hasOAuthAccessToken()) {
            start();
        } else {
            BillingSetupActivity.setup(this, new SetupActivity.SetupListener() {
                @Override
                public void onSuccess() {
                    start();
                }

                @Override
                public void onCancel() {
                    AbstractAuthorizeActivity.this.cancel();
                }

                @Override
                public void onError() {
                    AbstractAuthorizeActivity.this.error();
                }
            });
        }

    }

    /**
     * Reached only after authorization, either directly in onCreate or from the setup listener's
     * onSuccess.
     */
    abstract protected void start();

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mHelper != null) {
            mHelper.dispose();
        }
        mHelper = null;
    }

    /**
     * Hook for subclasses to check their prerequisites before authorization.
     * 
     * @return whether the setup is success or not
     */
    protected boolean setup() {
        return true;
    }

    protected void error() {
        finish();
    }

    protected void cancel() {
        finish();
    }

}
