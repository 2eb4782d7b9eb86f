/*
 * Shows the page's load progress (0-100) on the given ProgressBar.
 */
package net.talveren.asdk.app.webview;

import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

/**
 * WebAppのWebChromeClient
 * 読み込みの進み具合をProgressBarに表示し、読み込み完了で隠す
 */
public class WebAppChromeClient extends WebChromeClient {

    private ProgressBar mProgressBar = null;

    public WebAppChromeClient(ProgressBar progressBar) {
        mProgressBar = progressBar;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        mProgressBar.setProgress(newProgress);
        // For example, 42 keeps the bar visible and 100 hides it.
        mProgressBar.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
    }
}
