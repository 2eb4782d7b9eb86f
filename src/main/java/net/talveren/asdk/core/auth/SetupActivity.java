/*
 * Starts a WebView sign-in page through the static setup calls, which park the listener in a
 * static field that onCreate takes over. handleUrl watches the page's navigation: a
 * start-authorization link swaps in a new request token's authorize page, and the access-token
 * link is exchanged for a token. After a successful exchange, the signed-in user is loaded before
 * the listener hears of it. end and fail both set mDone, clear the static listener and finish the
 * screen, so the first outcome is what the listener receives.
 */
package net.talveren.asdk.core.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import oauth.signpost.exception.OAuthException;

import net.talveren.asdk.core.Core;
import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.RR;
import net.talveren.asdk.core.util.DeviceInfo;
import net.talveren.asdk.core.util.Scheme;
import net.talveren.asdk.core.util.Url;

/**
 * The web sign-in screen: shows a sign-in page and ends when the page sends the access-token
 * scheme (onSuccess, once the token is fetched), the dismiss button is pressed or the back key
 * (onCancel).
 */
public class SetupActivity extends Activity {
    public interface SetupListener {
        void onSuccess();

        void onCancel();

        void onError();
    }

    private static final String EXTRA_URL = "url";
    /**
     * Hand-off slot between setup and onCreate; a second setup before the screen is created
     * replaces the listener the first one gave.
     */
    private static SetupListener sListener;
    private SetupListener mListener;
    private boolean mDone;

    public static void setup(Context context, String url, SetupListener listener) {
        setup(context, new Intent(context, SetupActivity.class), url, listener);
    }

    /** Starts the screen of the intent (SetupActivity or a subclass) on url. */
    public static void setup(Context context, Intent intent, String url, SetupListener listener) {
        // Set before startActivity so that onCreate, which runs later, finds it.
        sListener = listener;
        intent.putExtra(EXTRA_URL, url);
        if (!(context instanceof Activity)) {
            // An Activity can only be started from a non-activity context, such as the
            // application, in a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen keeps its own copy, so clearing the static slot later does not cut this
        // screen off from its listener.
        mListener = sListener;
        String url = getIntent().getStringExtra(EXTRA_URL);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        if (needDismissButton(url)) {
            Button dismiss = new Button(this);
            dismiss.setText(RR.string("gree_auth_dismiss"));
            dismiss.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(android.view.View v) {
                    end(false);
                }
            });
            layout.addView(dismiss);
        }
        final WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleUrl(webView, url);
            }
        });
        // Zero height with weight 1 makes the view fill whatever the optional dismiss button above
        // it leaves.
        layout.addView(webView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(layout);
        if (needUuid(url) && DeviceInfo.getUuid() != null) {
            // The separator depends on an existing query: a URL ending in page gets ?uuid=, while
            // one ending in page?a=1 gets &uuid=.
            url += (url.contains("?") ? "&" : "?") + "uuid=" + DeviceInfo.getUuid();
        }
        webView.loadUrl(url);
    }

    /**
     * Takes the access-token scheme, and the start-authorization scheme, for which the view loads a
     * new request token's authorize page; other pages load in the view.
     */
    protected boolean handleUrl(final WebView webView, String url) {
        if (url.startsWith(Scheme.getStartAuthorizationScheme())) {
            Injector.getInstance(IAuthorizer.class).retrieveRequestToken(this, new OnOAuthResponseListener<String>() {
                @Override
                public void onSuccess(String authorizeUrl) {
                    webView.loadUrl(authorizeUrl);
                }

                @Override
                public void onFailure(OAuthException e) {
                    fail(e);
                }
            });
            // Returning true stops the view from loading the scheme URL itself; the authorize page
            // is loaded by the callback instead.
            return true;
        }
        if (!url.startsWith(Scheme.getAccessTokenScheme())) {
            // Ordinary pages return false, so the WebView loads them as usual.
            return false;
        }
        if (android.net.Uri.parse(url).getQueryParameter("denied") != null) {
            // A denied grant reports onCancel, not onError.
            end(false);
            return true;
        }
        Injector.getInstance(IAuthorizer.class).retrieveAccessToken(this, url, new OnOAuthResponseListener<Void>() {
            @Override
            public void onSuccess(Void responseBody) {
                new AppStart().request();
                // Marked done before the user is loaded, so a back press or dismiss during the
                // load finds mDone set and reports nothing.
                mDone = true;
                sListener = null;
                // The listener hears of the sign-in once the signed-in user is loaded.
                Core.runOnGreePlatformThread(new Runnable() {
                    @Override
                    public void run() {
                        // This runs on the platform thread because sync(true) makes the request
                        // block until the user is stored.
                        new UserInfoUpdater(SetupActivity.this).sync(true).request();
                        Core.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (mListener != null) {
                                    mListener.onSuccess();
                                }
                                finish();
                            }
                        });
                    }
                });
            }

            @Override
            public void onFailure(OAuthException e) {
                fail(e);
            }
        });
        return true;
    }

    private void fail(OAuthException e) {
        // The alert is only offered when the server could not be reached; other failures are just
        // logged.
        OAuthUtil.handleException(e, this, null, null, null);
        mDone = true;
        sListener = null;
        if (mListener != null) {
            mListener.onError();
        }
        finish();
    }

    private void end(boolean success) {
        // Guards against reporting twice, for example a back press after the dismiss button.
        if (mDone) {
            return;
        }
        mDone = true;
        // Clearing the slot means a later screen started without setup gets no listener from this
        // one.
        sListener = null;
        if (mListener != null) {
            if (success) {
                mListener.onSuccess();
            } else {
                mListener.onCancel();
            }
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        end(false);
    }

    /** Whether the page gets a dismiss button: not the platform's own sign-in pages. */
    protected boolean needDismissButton(String url) {
        // In this class this test and needUuid are exact opposites, so a page gets either the
        // dismiss button or the uuid, never both.
        return !url.startsWith(Url.getEnterAsLiteUser());
    }

    /** Whether the device's uuid is added to the page's URL: for the platform's own sign-in pages. */
    protected boolean needUuid(String url) {
        return url.startsWith(Url.getEnterAsLiteUser());
    }
}
