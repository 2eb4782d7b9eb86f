package net.talveren.asdk.app.webview;

/**
 * Javascriptからのコマンドを実行した際に必要になるパラメータを定義したクラスです
 * WebViewAppSDKの必須クラスではありません。上記のクラスでWebViewAppSDKのそれぞれの画面用に
 * 独自に定義しても良いです
 *
 */
public class WebAppJavaScriptResultUtil {

	/** json key response */
	public static final String KEY_RESULT = "result";
	/** json key response */
	public static final String KEY_MESSAGE = "message";
	/** json key response */
	public static final String KEY_STATUS = "status";
	/** json key response */
	public static final String KEY_URL = "url";
	/** json key response */
	public static final String KEY_URLS = "urls";
	/** json key response */
	public static final String KEY_ENTRY = "entry";
	/** json key response */
	public static final String KEY_NAME = "name";
	/** json key response */
	public static final String KEY_NAMES = "names";
	/** json key response */
	public static final String KEY_OVER_WRITE = "overwrite";
	/** json value response */
	public static final String RESULT_OK = "OK";
	/** json value response */
	public static final String RESULT_NG = "NG";
	/** json value status */
	public static final int STATUS_SUCCESS = 0;
	/** json value status */
	public static final int STATUS_INVALID_PARAMETER = 1;
	/** json value status */
	public static final int STATUS_NOT_FOUND = 2;
	/** json value status */
	public static final int STATUS_DISK_FULL = 3;
	/** json value status */
	public static final int STATUS_NOT_MOUNTED = 4;
	/** json value status */
	public static final int STATUS_IO_ERROR = 5;
	/** json value status */
	public static final int STATUS_DOWNLOADING = 100;
	/** json value status */
	public static final int STATUS_PAUSED_DOWNLOAD = 101;
	/** json value status */
	public static final int STATUS_URL_IS_NOT_FOUND = 102;
	/** json value status */
	public static final int STATUS_TIMEOUT = 103;
	/** json value status */
	public static final int STATUS_NETWORK_CONNECTION_ERROR = 104;
	/** json value status */
	public static final int STATUS_ALREADY_EXISTS = 105;
	/** json value status */
	public static final int STATUS_OTHER_ERROR = 999;
}
