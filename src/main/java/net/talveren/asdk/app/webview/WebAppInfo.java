/*
 * Holds fixed version, name and domain values for the web view SDK and supplies static helpers
 * shared by its screens: building the version request header, recognising http, URL-encoded http
 * and app-start URLs, reading JSON values with an empty-string fallback, pulling a start URL out
 * of a launch Intent, and measuring free storage. Every member is static and the class keeps no
 * changing state. The two app-start prefixes are built once, when the class loads, from the
 * "applicationId" value in CoreData, so that value must be ready before the class is first used.
 */
package net.talveren.asdk.app.webview;

import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import java.io.File;

import net.talveren.asdk.core.Core;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.util.CoreData;
import net.talveren.asdk.core.util.Url;

import org.json.JSONObject;

/**
 * WebViewAppSDKのバージョンやタグとして使用するDomainの情報を保持しているクラスです
 * またWebViewAppSDKで共通に使用するメソッドを定義しています
 *
 */
public class WebAppInfo {
	
	/**
	 * Prefix checked by isGREEAppScheme; the application id sits between the scheme word and
	 * "://start", so only start URLs aimed at this same application match.
	 */
	private static final String GREEAPP_SCHEME = "greeapp" + CoreData.get("applicationId") + "://start";
	private static final String GREEAPPOPEN_SCHEME = "greeappopen" + CoreData.get("applicationId") + "://start";
	private static final String TAG = "WebAppInfo";
	
	/** SDKのバージョン */
	private static final String WEBVIEWAPPSDK_VERSION = "3.7.1";
	
	/** SDK名 */
	private static final String WEBVIEWAPPSDK_NAME = "WebViewApp";
	
	/** 旧バージョン用のドメイン */
	private static final String DOMAIN_FOR_OLDER_VERSION = "gree.jp";
	
	/**
	 * SDKのバージョンを表すリクエストヘッダ文字列を返します
	 * @return バージョンを表すリクエストヘッダ文字列
	 */
	public static String getWebViewAppHeader(){
		// Joins the SDK version and the core SDK version with a semicolon, then adds the device
		// model and Android release in parentheses.
		return "GreeWebview/" + WebAppInfo.getVersion() + ";" + Core.getSdkVersion() + " (" + Build.MODEL + "; Android " + Build.VERSION.RELEASE + ")";
	}
	
	/**
	 * SDKのバージョンを返します
	 * @return SDKのバージョン
	 */
	public static String getVersion(){
		return WEBVIEWAPPSDK_VERSION;
	}
	
	/**
	 * SDK名を返します
	 * @return SDK名
	 */
	public static String getName(){
		return WEBVIEWAPPSDK_NAME;
	}
	
	/**
	 * 抽象化したtagとして利用するdomainを返します
	 * @return
	 */
	public static String getDomainForOlder(){
		return DOMAIN_FOR_OLDER_VERSION;
	}
	
	/**
	 * アプリ毎のPFのホームURLを返します
	 * @return PFのホームURL
	 */
	public static String getPfHomeUrl(){
		// The application id is appended straight onto the platform URL with no separator, so any
		// needed delimiter must already end the value from Url.getPfUrl().
		return Url.getPfUrl() + CoreData.get("applicationId");
	}
	
	/**
	 * URLがHttpもしくはHttpsか判定します。
	 * @param url
	 * @return true:一致, false:不一致(urlがnullの場合も)
	 */
	public static boolean isURLHttp(String url){
		return url != null && (url.startsWith("http://") || url.startsWith("https://"));
	}
	
	/**
	 * URLがContentTypeのURLエンコードされたHttpもしくはHttpsか判定します。
	 * @param url
	 * @return true:一致, false:不一致(urlがnullの場合も)
	 */
	public static boolean isURLEncodeHttp(String url){
		// Matches the percent-encoded form of the prefixes, where ':' and '/' appear as %3A and
		// %2F; the check is case-sensitive, so a lowercase %3a or %2f does not match.
		return url != null && (url.startsWith("http%3A%2F%2F") || url.startsWith("https%3A%2F%2F"));
	}
	
	/**
	 * URLスキームがHttpもしくはContentTypeのURLエンコードされたHttpか判定します。
	 * @param url
	 * @return true:一致, false:不一致(urlがnullの場合も)
	 */
	public static boolean isHttpScheme(String url){
		return url != null && (isURLHttp(url) || isURLEncodeHttp(url));
	}
	
	public static boolean isGREEAppScheme(String url) {
		return (url != null) &&
			((url.startsWith(GREEAPP_SCHEME) || url.startsWith(GREEAPPOPEN_SCHEME)));
	}
	/**
	 * True only when the Intent carries a data Uri whose text starts with one of the two app-start
	 * prefixes; a null Intent or missing data gives false.
	 */
	public static boolean isGREEAppScheme(Intent intent) {
		boolean ret = false;
		if (intent != null) {
			Uri uri = intent.getData();
			if (uri != null) {
				String url = uri.toString();
				if (isGREEAppScheme(url)) {
					ret = true;
				}
			}
		}
		return ret;
	}

	/**
	 * Jsonのキー値から値を取得してStringに変換（存在しない場合や
	 * 例外が発生した場合は空文字を返す）
	 * 
	 * @param json Object
	 * @param key  情報の格納されたキー
	 * @return 各種情報（値が取得できなかった場合は空文字）
	 */
	public static String getJSONParam(JSONObject json, String key){
		String ret = "";
		// A null object, a null key, a missing key or an exception from getString all leave the
		// empty string, so callers cannot tell a missing key from an empty value.
		if (json != null && key != null) {
			if (json.has(key)) {
				try {
					ret = json.getString(key); 
				} catch (Exception e) {
					GLog.printStackTrace(TAG, e);
				}
			}
		}
		return ret;
	}
	
	/**
	 * SoundControllerに画面制御をお願いする際に必要なIntentFilterをプロパティを返す
	 * 
	 * @return
	 */
	public static IntentFilter getSoundIntentFilter(){
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_USER_PRESENT);
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF); 
		return filter;
	}	
	
	/**
	 * 起動された際にIntentから渡されたargsから情報を取得します
	 * @param intent
	 * @return 起動後、すぐ遷移して欲しいURL
	 */
	public static String getGreeArgsFrom(Intent intent) {
		String ret = "";
		if (intent == null) {
			return ret;
		}
		String args = intent.getStringExtra("greeArgs");
		if (args != null) {
			JSONObject greeArgsJSON = null;
			try {
				greeArgsJSON = new JSONObject(args);
			} catch (Exception e) {
				return ret;
			}
			String url = null;
			if (greeArgsJSON != null) {
				try {
					if (greeArgsJSON.has(".url") && !TextUtils.isEmpty(greeArgsJSON.getString(".url"))) {
						url = greeArgsJSON.getString(".url");
					}
					if (greeArgsJSON.has("url") && !TextUtils.isEmpty(greeArgsJSON.getString("url"))) {
						url = greeArgsJSON.getString("url");
					}
				} catch (Exception e) {
				}
			}
			if (url != null) {
				// Only plain or percent-encoded http(s) URLs are returned; any other scheme,
				// unparsable JSON or a missing "greeArgs" extra yields the empty string.
				if (isHttpScheme(url)) {
					Uri uri = Uri.parse(url);
					if (uri != null) {
						ret = uri.toString();
					}
				}
			}
		}
		return ret;
	}
	
	/**
	 * 内部ストレージの空き容量を取得します。
	 * 
	 * @return 空き容量（取得できなかった場合は0）
	 */
	@SuppressWarnings("deprecation")
	public static long getInternalStorageAvailableSize() {
		long ret = 0;
		File fd = Environment.getDataDirectory();
		try {
			StatFs sf = new StatFs(fd.getAbsolutePath());
			//レガシーバージョンのメソッドを使用
			long blocks = sf.getAvailableBlocks();
			long blockSize = sf.getBlockSize();
			// Free bytes are available blocks times block size, e.g. 1000 blocks of 4096 bytes
			// gives 4,096,000; any failure leaves 0, so 0 means either no space or unknown.
			ret = (blocks * blockSize);
		} catch (Exception e) {
		}
		return ret;
	}
	
	/**
	 * 外部ストレージの空き容量を取得します。
	 * 
	 * @return 空き容量（マウントされていない場合や取得できなかった場合は0）
	 */
	@SuppressWarnings("deprecation")
	public static long getExternalStorageAvailableSize() {
		long ret = 0;
		File fd = null;
		try {
			// Only a mounted external store is measured; any other state leaves fd null and the
			// result 0.
			if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
				fd = Environment.getExternalStorageDirectory();
			}
			if (fd != null) {
				StatFs sf = new StatFs(fd.getAbsolutePath());
				//レガシーバージョンのメソッドを使用
				long blocks = sf.getAvailableBlocks();
				long blockSize = sf.getBlockSize();
				ret = (blocks * blockSize);
			}
		} catch (Exception e) {
		}
		return ret;
	}   
}
