/*
 * Starts the shared SetupActivity flow for billing. setup() opens a relogin URL that carries the
 * user key and the caller's user_id. relogin() first opens the logout URL and, on success, runs
 * setup() again with no listener. Every page gets a dismiss button, and relogin pages also get a
 * UUID.
 */
package net.talveren.asdk.billing;

import android.content.Context;
import android.content.Intent;

import net.talveren.asdk.core.auth.AuthorizeContext;
import net.talveren.asdk.core.auth.SetupActivity;
import net.talveren.asdk.core.util.Url;

public class BillingSetupActivity extends SetupActivity {

    public static void setup(final Context context, final SetupListener listener) {
        Intent intent = new Intent(context, BillingSetupActivity.class);
        setup(context, intent, createReloginUrl(), listener);
    }

    public static void relogin(final Context context) {
        Intent intent = new Intent(context, BillingSetupActivity.class);
        setup(context, intent, Url.getLogoutUrl(), new SetupListener() {
            @Override
            public void onSuccess() {
                // With a null listener, the outcome of this second setup is not reported to
                // anyone.
                BillingSetupActivity.setup(context, null);
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError() {

            }
        });
    }

    private static String createReloginUrl() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(BillingUrl.getReloginUrl());
        // Parameters are joined with '&', so the result is a valid query only when
        // BillingUrl.getReloginUrl() already ends in a query string.
        buffer.append("&context=");
        buffer.append(AuthorizeContext.getUserKey());
        buffer.append("&user_id=");
        buffer.append(CallerInfo.getUserId());
        return buffer.toString();
    }

    @Override
    protected boolean needDismissButton(String url) {
        return true;
    }

    @Override
    protected boolean needUuid(String url) {
        // This is a prefix match, so the relogin URL with its added context and user_id parameters
        // still gets a UUID; other URLs fall back to SetupActivity's rule.
        if (url.startsWith(BillingUrl.getReloginUrl())) {
            return true;
        }
        return super.needUuid(url);
    }

}
