/*
 * Hosts a web app in a WebView that refuses to load anything until setUp has run; before that,
 * loadUrl only logs an error. setUp installs the clients and the GreeNative bridge, which the
 * setters supply or which are built as defaults. It also registers the old-markup command, writes
 * the web-app cookies and settings, and adds the OutSideContainer bridge that reload depends on.
 * Every load made through this class carries an X-GREE-User-Agent header. The setters only store
 * values, so they must be called before setUp to have any effect. The lifecycle and focus
 * callbacks are passed on to both JavaScript command objects.
 */
package net.talveren.asdk.app.webview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.widget.ProgressBar;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.talveren.asdk.api.resource.ResourceManager;
import net.talveren.asdk.core.Core;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.storage.CookieStorage;
import net.talveren.asdk.core.ui.GreeWebView;
import net.talveren.asdk.core.util.CoreData;
import net.talveren.asdk.core.util.Url;

/**
 * WebAppView
 * WebAppとGOAPIをWebViewで繋ぐクラス
 *
 */
public class WebAppView extends GreeWebView implements WebAppClient.WebAppClientListener {

    /**
     * WebAppView TAG
     */
    private static final String TAG = "WebAppView";

    /**
     * セットアップ済みかのフラグ
     */
    private boolean mIsSetup = false;

    /**
     * loadUrlの際にHeaderに強引に差し込む
     */
    private HashMap<String, String> mHeader = null;

    /**
     * WebAppへリクエストを行う際に送出するcookieを控える
     */
    private HashMap<String, String> mCookies = null;

    /**
     * WebAppClient
     * WebAppのWebViewClientの実装
     */
    private WebAppClient mClient = null;

    /**
     * WebAppChromeClient
     * WebAppのChromeClientの実装
     */
    private WebAppChromeClient mChromeClient = null;

    /**
     * リソースキャッシュのメインマネージャ
     */
    private ResourceManager mManager = null;

    /**
     * WebAppとGOAPIと連携するためのAPIを提供するJavaScriptCommandクラス
     */
    private GreeNativeJavaScriptCommand mNewJS = null;

    /**
     * WebAppとGOAPIと連携するためのAPIを提供するJavaScriptCommandクラス(旧Version)
     */
    private WebAppJavaScriptCommand mOldJS = null;

    public WebAppView(Context context) {
        super(context);
        // Boolean.valueOf returns true only for "true" in any letter case, so any other stored
        // value turns web-app sound off. The default of "true" applies when the key is absent. All
        // three constructors build mOldJS the same way, so it is non-null after construction.
        boolean isUseWebAppSound = Boolean.valueOf(CoreData.get("useWebAppSound", "true"));
        mOldJS = new WebAppJavaScriptCommand(context, isUseWebAppSound);
    }

    public WebAppView(Context context, AttributeSet attrs) {
        super(context, attrs);
        boolean isUseWebAppSound = Boolean.valueOf(CoreData.get("useWebAppSound", "true"));
        mOldJS = new WebAppJavaScriptCommand(context, isUseWebAppSound);
    }

    public WebAppView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        boolean isUseWebAppSound = Boolean.valueOf(CoreData.get("useWebAppSound", "true"));
        mOldJS = new WebAppJavaScriptCommand(context, isUseWebAppSound);
    }

    /**
     * URL読み込み
     *
     * @param url 読み込み先
     */
    @Override
    public void loadUrl(String url) {
        // Before setUp this call is dropped and only logged, so a caller never loads a page
        // without the header and the bridges.
        if(checkSetup()){
            loadUrlWithHeader(url);
        }
    }

    /**
     * URL読み込み Header指定可能になったver
     *
     * @param url 読み込み先
     * @param additionalHttpHeaders 追加ヘッダ
     */
    @Override
    public void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        if(checkSetup()){
            // The header is put into the caller's own map, which is then passed to the WebView. A
            // null map falls back to the cached header map instead.
            if(null != additionalHttpHeaders){
                additionalHttpHeaders.put("X-GREE-User-Agent", WebAppInfo.getWebViewAppHeader());
                super.loadUrl(url, additionalHttpHeaders);
            }else{
                loadUrlWithHeader(url);
            }
        }
    }

    /**
     * リロード
     * WebViewのリロード機能を上書き
     */
    public void reload()
    {
        // Runs script in the page that passes location.href to the OutSideContainer bridge
        // registered in setUp. That bridge then calls loadUrl, so the reload is sent with the
        // custom header, which a plain WebView reload would not add.
        super.loadUrl("javascript:OutSideContainer.onContainer(location.href);");
    }
    /**
     * WebViewを起動しWebAppをセットアップする
     *
     * @param context Context
     */
    public void setUp(final Context context) {
        // The base setup runs first, so the settings changed below override whatever it applied.
        super.setUp();

        //WebViewClientの設定
        if(null != mClient) {
            //外部からWebAppClientが設定されている場合は、そのまま設定
            GLog.i(TAG, "SET WebAppClient");
            // The field is read only here, so a client passed to setWebAppClient after setUp is
            // never installed.
            setWebViewClient(mClient);
        }else{
            //外部から設定されていなかった場合には、独自WebViewClientを設定する
            //ProgressBarはダミーを設定する
            GLog.i(TAG, "SET temporary WebAppClient");
            // With no client supplied, a throwaway ProgressBar stands in, because the client's
            // constructor requires one.
            setWebViewClient(new WebAppClient(context, new ProgressBar(context)));
        }
        //WebChromeClientの設定
        if(null != mChromeClient){
            //外部からWebAppChromeClientが設定されている場合は、そのまま設定
            GLog.i(TAG, "SET WebAppChromeClient");
            setWebChromeClient(mChromeClient);
        }else{
            //外部から設定されていなかった場合には、独自WebChromeClientを設定する
            //ProgressBarはダミーを設定する
            GLog.i(TAG, "SET temporary WebAppChromeClient");
            setWebChromeClient(new WebAppChromeClient(new ProgressBar(context)));
        }

        //ResourceManagerの設定
        if(null != mManager){
            // Supplying a ResourceManager forces a default GreeNativeJavaScriptCommand to exist,
            // so the GreeNative interface below is then always registered.
            if(null == mNewJS){
                //外部からGreeNativeJavaScriptCommandが設定されていなかった場合は、独自の物を設定する
                GLog.i(TAG, "SET temporary GreeNativeJavaScriptCommand");
                mNewJS = new GreeNativeJavaScriptCommand(context, this);
            }
            GLog.i(TAG, "SET ResourceManager");
            mNewJS.setResourceManager(mManager);
        }

        //GreeNativeJavaScriptCommandのセット
        if(null != mNewJS){
            GLog.i(TAG, "ADD  GreeNativeJavaScriptCommand");
            // Page script reaches this object as the global "GreeNative".
            addJavascriptInterface(mNewJS, "GreeNative");
        }

        // old markup support
        if (mOldJS != null) {
            addNewListener(mOldJS);
        }

        //WebViewの設定
        WebSettings webSettings = getSettings();

        //各種Cookieの設定
        mCookies = CookieStorage.toHashMap();
        setWebAppCookie();

        //CacheClearの設定
        Boolean enableClearCache = Boolean.valueOf(CoreData.get("enableClearCache", "false"));
        // Off unless CoreData holds "true"; when on, the WebView cache, including files on disk,
        // is cleared on every setUp.
        if (enableClearCache) {
            clearCache(true);
        }

        //GeoLocationの設定
        String geolocationDbPath = getContext().getDir("geolocation", Context.MODE_PRIVATE).getPath();
        webSettings.setGeolocationDatabasePath(geolocationDbPath);
        webSettings.setGeolocationEnabled(true);

        //DB設置ディレクトリの設定
        String sqlCachePath = getContext().getDir("database", Context.MODE_PRIVATE).getPath();
        webSettings.setDatabasePath(sqlCachePath);
        webSettings.setDatabaseEnabled(true);

        // Allows page script to open windows without a user gesture and allows several windows to
        // exist.
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setSupportMultipleWindows(true);

        // Flushes the cookies written above so the first load after setup sends them.
        CookieStorage.sync();
        //reload()から呼ばれ、現在のURLをヘッダー付きで読み直す
        addJavascriptInterface(new Object() {
                @SuppressWarnings("unused")
                @JavascriptInterface
                public void onContainer(final String url) {
                    // JavascriptInterface methods are called on a WebView background thread, so
                    // the load is posted to the UI thread.
                    Core.runOnUiThread(new Runnable() {
                        public void run() {
                            loadUrl(url);
                        }
                    });
                }
            }, "OutSideContainer");
        // Set last, so loadUrl keeps refusing work until every step above has finished.
        mIsSetup = true;
    }

    /**
     * WebAppClientを新しい物に差し替える
     *
     * @param newClient 新しいクライアント
     */
    public void setWebAppClient(WebAppClient newClient) {
        mClient = newClient;
    }

    /**
     * WebAppChromeClientを新しい物に差し替える
     *
     * @param newClient 新しいクライアント
     */
    public void setWebAppChromeClient(WebAppChromeClient newClient) {
        mChromeClient = newClient;
    }

    /**
     * GreeNativeJavaScriptCommandを新しい物に差し替える
     *
     * @param newCommand 新しいGreeNativeJavaScriptCommand
     */
    public void setGreeNativeJavaScriptCommand(GreeNativeJavaScriptCommand newCommand) {
        mNewJS = newCommand;
    }

    /**
     * ResourceManagerを設定する
     *
     * @param manager セットするResourceManager
     */
    public void setResourceManager(ResourceManager manager) {
        mManager = manager;
    }

    /**
     * WebApp用のCookie(mdVersion, mdName, webviewiframe)を設定する
     */
    private void setWebAppCookie() {
        // Each of the three cookies is written to two domains: the main cookie domain and the
        // external domain from getDomainForOlder. For example, the first pair sets
        // "mdVersion=<version>;" on both.
        String cookie = "mdVersion=" + WebAppInfo.getVersion() + ";";
        CookieStorage.setCookie(Url.getCookieDomain(), cookie);
        CookieStorage.setCookie(Url.getCookieExternalDomain(WebAppInfo.getDomainForOlder()), cookie);
        cookie = "mdName=" + WebAppInfo.getName() + ";";
        CookieStorage.setCookie(Url.getCookieDomain(), cookie);
        CookieStorage.setCookie(Url.getCookieExternalDomain(WebAppInfo.getDomainForOlder()), cookie);
        cookie = "webviewiframe=off;";
        CookieStorage.setCookie(Url.getCookieDomain(), cookie);
        CookieStorage.setCookie(Url.getCookieExternalDomain(WebAppInfo.getDomainForOlder()), cookie);
    }

    /**
     * ヘッダー付きロード
     * loadUrlWithHeaderの共通処理をまとめる
     *
     * @param url 起動URL
     */
    private void loadUrlWithHeader(String url) {
        // Built once and reused. The header value is captured on the first load, so later changes
        // to getWebViewAppHeader are not seen.
        if(null == mHeader){
            mHeader = new HashMap<String, String>();
            mHeader.put("X-GREE-User-Agent", WebAppInfo.getWebViewAppHeader());
        }
        super.loadUrl(url, mHeader);
    }

    /**
     * 保持してるcookieを指定ドメインに設定する
     * @param domain ドメイン
     */
    public void setCookieForDomain(String domain) {

        // Does nothing before setUp, because mCookies is filled there. Each cookie is the key
        // directly followed by the value, with no "=" added: key "sid=" and value "abc" give
        // "sid=abc;".
        if (mCookies != null && mIsSetup) {
            for (Iterator iter = mCookies.entrySet().iterator(); iter.hasNext();) {
                Map.Entry<String, String> entry = (Map.Entry<String, String>) iter.next();
                String cookie = entry.getKey() + entry.getValue() + ";";
                CookieStorage.setCookie(Url.getCookieExternalDomain(domain), cookie);
            }
        }
    }

    /**
     * CookieManagerを同期する
     */
    public void sync() {
        CookieStorage.sync();
    }

    /**
     * 既にセットアップ済みかを取得する
     * @return セットアップ済みかどうか
     */
    public boolean isSetup(){
        return this.mIsSetup;
    }

    /**
     * セットアップが完了しているかチェック
     * @return 初期化が完了していたらtrue、されていなかったらfalse
     */
    private boolean checkSetup(){
        boolean ret = true;
        if(!mIsSetup){
            Log.e(TAG, "WebAppView is not ready. Please call setUp() before loadUrl().");
            ret = false;
        }
        return ret;
    }

    /**
     * ログイン完了
     * @param backToUrl ログイン後に遷移すべきURL
     */
    public void onLoginSuccess(String backToUrl){
        // Goes through the setup check, so a login that finishes before setUp loads nothing.
        loadUrl(backToUrl);
    }

    /**
     * ログインエラー
     */
    public void onLoginError(){
        GLog.e(TAG, "Login Error");
    }

    /**
     * ログインキャンセル
     */
    public void onLoginCancel(){
        GLog.e(TAG, "Login Cancel");
    }

    /**
     * Resume処理
     */
    public void onWebAppResume(){
        // Resume, pause and destroy are sent to the newer command first and then to the older one.
        // Focus changes go in the reverse order.
        if (mNewJS != null) {
            mNewJS.onResume();
        }
        if (mOldJS != null) {
            mOldJS.onResume();
        }
    }

    /**
     * Pause処理
     */
    public void onWebAppPause(){
        if (mNewJS != null) {
            mNewJS.onPause();
        }
        if (mOldJS != null) {
            mOldJS.onPause();
        }
    }

    /**
     * Destroy処理
     */
    public void onWebAppDestroy(){
        if (mNewJS != null) {
            mNewJS.onDestroy();
        }
        if (mOldJS != null) {
            mOldJS.onDestroy();
        }
    }

    /**
     * フォーカス通知
     * @param hasFocus フォーカスを持っているかどうか
     */
    public void onWebAppWindowFocusChanged(boolean hasFocus){
        if (mOldJS != null) {
            mOldJS.onWindowFocus(hasFocus);
        }

        if (mNewJS != null) {
            mNewJS.onWindowFocus(hasFocus);
        }
    }

    /**
     * 再ログインリスナーを設定する
     * @param reloginListener 新しいリスナー
     */
    public void setWebAppReloginListener(WebAppJavaScriptCommand.WebAppReloginListener reloginListener){
        // Only the older command object supports a relogin listener.
        if (mOldJS != null) {
            mOldJS.setReloginListener(reloginListener);
        }
    }
}
