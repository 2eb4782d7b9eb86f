/*
 * Tracks page loads for a WebAppView. The ProgressBar is shown from onPageStarted until
 * onPageFinished. Before each http(s) navigation, a WebView that implements WebAppClientListener
 * first puts the SDK's cookies on the target host and syncs CookieManager.
 */
package net.talveren.asdk.app.webview;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

/**
 * WebAppのWebViewClient
 * 読み込み中はProgressBarを表示し、ページ内の遷移先ドメインにもSDKのcookieを渡す
 */
public class WebAppClient extends WebViewClient {

    private Context mContext = null;

    private ProgressBar mProgressBar = null;

    public WebAppClient(Context context, ProgressBar progressBar) {
        mContext = context;
        mProgressBar = progressBar;
    }

    /**
     * http(s)の遷移ではWebView(WebAppClientListener)が遷移先ドメインにcookieを設定してから読み込む
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Other schemes, and WebViews that do not implement the listener, skip the cookie step and
        // load as usual.
        if (view instanceof WebAppClientListener && WebAppInfo.isURLHttp(url)) {
            WebAppClientListener listener = (WebAppClientListener) view;
            listener.setCookieForDomain(Uri.parse(url).getHost());
            listener.sync();
        }
        // Returning false lets the WebView load the URL itself; this override only sets cookies
        // first.
        return false;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        mProgressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        mProgressBar.setVisibility(View.GONE);
    }

    /**
     * WebAppClientが使うWebView側の機能
     */
    public interface WebAppClientListener {
        /** 保持してるcookieを指定ドメインに設定する */
        void setCookieForDomain(String domain);
        /** CookieManagerを同期する */
        void sync();
    }
}
