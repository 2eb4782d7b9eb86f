package net.talveren.asdk.core.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.RR;
import net.talveren.asdk.core.TaskEventDispatcher;

/**
 * A popup Dialog holding a WebView. On show it loads getEndPoint() and reports getOpenedEvent();
 * when the page navigates to CLOSE_URL (or the user cancels the dialog) it closes and reports
 * getClosedEvent(). Each event goes to the handler, if one is set, as the message's what, and to the
 * task event listeners as (mClassType, event) with this dialog as the target.
 */
public abstract class WebViewPopupDialog extends Dialog {
    /** The page navigates here to close the dialog; onDialogClose gets the whole URL, query and all. */
    private static final String CLOSE_URL = "greepopup://close";
    protected int mClassType;
    private Handler mHandler;
    private WebView mWebView;

    public WebViewPopupDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                getWebViewClient().close(null);
            }
        });
    }

    /** Creates the client that getWebViewClient returns; called once, when the dialog is created. */
    protected abstract void createWebViewClient();

    protected abstract PopupDialogWebViewClient getWebViewClient();

    protected abstract int getOpenedEvent();

    protected abstract int getClosedEvent();

    protected abstract String getEndPoint();

    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(RR.layout("gree_webview_popup_dialog"));
        mWebView = findViewById(RR.id("gree_popup_webview"));
        mWebView.getSettings().setJavaScriptEnabled(true);
        createWebViewClient();
        mWebView.setWebViewClient(getWebViewClient());
        findViewById(RR.id("gree_popup_close")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
    }

    @Override
    public void show() {
        super.show();
        mWebView.loadUrl(getEndPoint());
        notifyEvent(getOpenedEvent());
    }

    private void notifyEvent(int event) {
        if (mHandler != null) {
            mHandler.sendEmptyMessage(event);
        }
        Injector.getInstance(TaskEventDispatcher.class).dispatchEvent(mClassType, event, this, null);
    }

    /**
     * Lets the WebView load every URL but CLOSE_URL; that one closes the dialog after
     * onDialogClose(url). A cancelled dialog closes the same way with a null URL.
     */
    public abstract class PopupDialogWebViewClient extends WebViewClient {
        protected final Context mContext;

        public PopupDialogWebViewClient(Context context) {
            mContext = context;
        }

        protected abstract void onDialogClose(String callbackUrl);

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (!url.startsWith(CLOSE_URL)) {
                return false;
            }
            close(url);
            return true;
        }

        private void close(String callbackUrl) {
            onDialogClose(callbackUrl);
            dismiss();
            notifyEvent(getClosedEvent());
        }
    }
}
