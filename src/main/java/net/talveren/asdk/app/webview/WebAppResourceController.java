/*
 * Turns resource commands from JavaScript into Messages for a WebAppResourceHandler and relays the
 * handler's results back to the page. Each message carries the request code in what, the raw
 * params in obj and the caller's sequence index in arg1. The handler answers through the listener,
 * which calls callbackSequence, which hands the index and result to the stored
 * GreeNativeJavaScriptCommand. Bad parameters and unknown commands are answered at once with
 * result NG.
 */
package net.talveren.asdk.app.webview;

import android.content.Context;
import android.net.Uri;
import android.os.Message;

import net.talveren.asdk.api.resource.ResourceManager;
import net.talveren.asdk.core.GLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * リソース操作用のjsコマンドを処理するコントローラ
 *
 */
public class WebAppResourceController {
	
	/** このクラスのタグです */
	private static final String TAG = WebAppResourceController.class.getSimpleName();
	
	/** ResourceManagerインスタンス */
	private ResourceManager mResourceManager = null;
	
	/** WebAppResourceHandler */
	private WebAppResourceHandler mWebAppResourceHandler = null;
	
	/** GreeNativeJavaScriptCommandインスタンス */
	private GreeNativeJavaScriptCommand mCommandIf = null;
	
	/** WebAppResourceHandlerから呼ばれるリスナー */
	private WebAppResourceHandler.ResourceHandlerListener mResourceHandlerListener = 
		new WebAppResourceHandler.ResourceHandlerListener() {
		// Passes on the handler's result with the same index it got in arg1, so the page can match
		// each answer to its request.
		@Override
		public void onCallback(int index, JSONObject res) {
			callbackSequence(index, res);
		}
	};
	
	/**
	 * コンストラクタ
	 * 
	 * @param context Context
	 * @param resourceManager ResourceManagerインスタンス
	 */
	public WebAppResourceController(Context context, ResourceManager resourceManager) {
		mResourceManager = resourceManager;
		// With a null ResourceManager no handler is created, and onResourceCommand then does
		// nothing and sends no answer.
		if (mResourceManager != null) {
			mWebAppResourceHandler = new WebAppResourceHandler(context, mResourceManager, mResourceHandlerListener);
		}
	}
	
	/**
	 * ローカルキャッシュに関するjsコマンドを解釈して、対応するメッソドを呼び出す
	 * 
	 * @param cmd String コマンド文字列
	 * @param params JSONObject パラメータ
	 * @param index int コールバック時のシーケンスID 
	 * @param cmdIf GreeNativeJavaScriptCommand
	 */
	public void onResourceCommand(String cmd, JSONObject params, int index, GreeNativeJavaScriptCommand cmdIf) {
		// Only the first command interface is kept and later cmdIf values are ignored;
		// callbackSequence relies on this field being set before any result arrives.
		if (mCommandIf == null) {
			mCommandIf = cmdIf;
		}
		
		// Stays 999 for an unknown command name; becomes 1 when a required key is missing.
		int status = WebAppJavaScriptResultUtil.STATUS_OTHER_ERROR;
		if (mWebAppResourceHandler != null) {
			// msg.what: 0=startDownload, 1=getResourceStatus, 2=getResourceStatusAll,
			// 3=removeDownloadFile, 4=removeDownloadFileAll
			if (cmd.equals("startDownload")) {
				if (params.has("urls")) {
					Message msg = new Message();
					msg.what = WebAppResourceHandler.REQ_RH_START_DOWNLOAD;
					msg.obj = params;
					msg.arg1 = index;
					mWebAppResourceHandler.sendMessage(msg);
					return;
				} else {
					status = WebAppJavaScriptResultUtil.STATUS_INVALID_PARAMETER;
				}
			} else if (cmd.equals("getResourceStatus")) {
				if (params.has("names")) {
					Message msg = new Message();
					msg.what = WebAppResourceHandler.REQ_RH_GET_STATUS;
					msg.obj = params;
					msg.arg1 = index;
					mWebAppResourceHandler.sendMessage(msg);
					return;
				} else {
					status = WebAppJavaScriptResultUtil.STATUS_INVALID_PARAMETER;
				}
			} else if (cmd.equals("getResourceStatusAll")) {
				// The All variants need no keys, so they are sent without checking params.
				Message msg = new Message();
				msg.what = WebAppResourceHandler.REQ_RH_GET_STATUS_ALL;
				msg.obj = params;
				msg.arg1 = index;
				mWebAppResourceHandler.sendMessage(msg);
				return;
			} else if (cmd.equals("removeDownloadFile")) {
				if (params.has("names")) {
					Message msg = new Message();
					msg.what = WebAppResourceHandler.REQ_RH_REMOVE_FILE;
					msg.obj = params;
					msg.arg1 = index;
					mWebAppResourceHandler.sendMessage(msg);
					return;
				} else {
					status = WebAppJavaScriptResultUtil.STATUS_INVALID_PARAMETER;
				}
			} else if (cmd.equals("removeDownloadFileAll")) {
				Message msg = new Message();
				msg.what = WebAppResourceHandler.REQ_RH_REMOVE_FILE_ALL;
				msg.obj = params;
				msg.arg1 = index;
				mWebAppResourceHandler.sendMessage(msg);
				return;
			}
			
			// Reached only when no message was sent, e.g. startDownload without "urls" answers
			// {"result":"NG","status":1}.
			JSONObject ret = new JSONObject();
			try {
				ret.put(WebAppJavaScriptResultUtil.KEY_RESULT, WebAppJavaScriptResultUtil.RESULT_NG);
				ret.put(WebAppJavaScriptResultUtil.KEY_STATUS, status);
				callbackSequence(index, ret);
			} catch (JSONException e) {
				GLog.e(TAG, "never reach");
			}
		}
	}
	
	/**
	 * リソースへのUriを取得します 
	 * @param path String
	 * @return uri
	 */
	public Uri getUri(String path) {
		// Returns null when no ResourceManager was given.
		return (mResourceManager == null ) ? null : mResourceManager.getUri(path); 
	}
	
	/**
	 * WebAppResourceHandler側でのジョブ完了後に呼ばれます
	 * 
	 * @param index int 
	 * @param res JsonData（結果のjson）
	 */
	public void callbackSequence(int index, JSONObject res) {
		mCommandIf.doCallback(index, res);
	}
}
