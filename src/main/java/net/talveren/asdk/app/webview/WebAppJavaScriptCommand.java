/*
 * Handles commands sent from web page JavaScript for the web view screens: sound control, the
 * deposit popup, logout with re-login, grade upgrade and the resending-order dialog, answering the
 * page through CommandInterface.executeCallback. The hosting Activity must pass its lifecycle to
 * onWindowFocus, onPause, onResume and onDestroy. Window focus is how the deposit flow learns the
 * popup has closed, and onDestroy unregisters the screen receiver that the constructor registers.
 * Sound work goes to a WebAppSoundController that exists only when useSound is true, and logout
 * and re-login outcomes go to an optional WebAppReloginListener.
 */
package net.talveren.asdk.app.webview;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.Session;
import net.talveren.asdk.core.auth.AuthorizeListener;
import net.talveren.asdk.core.auth.IAuthorizer;
import net.talveren.asdk.core.auth.LogoutListener;
import net.talveren.asdk.core.auth.UpgradeListener;
import net.talveren.asdk.core.request.OnResponseCallbackInternal;
import net.talveren.asdk.core.ui.CommandInterface;
import net.talveren.asdk.core.wallet.Deposit;

import org.apache.http.HeaderIterator;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Javascriptからのコマンドを解釈して各Handle用のメソッドを呼び出すクラスです
 * WebViewAppSDKの必須クラスではありません。上記のクラスでWebViewAppSDKのそれぞれの画面用に
 * 独自に実装しても良いです
 *
 */
public class WebAppJavaScriptCommand extends CommandInterface.OnCommandListenerAdapter{	
	
	private static final String TAG = "WebAppJavaScriptCommand";
	
	/** このクラス使用するために必要なContext */
	private Context mActivity = null;
	
	/** 音声制御用コントローラ */
	private WebAppSoundController mController = null;

	/** Handler類 */
	private Handler mHandler = null;
	
	/** Sound用イベント等をキャッチするためのレシーバ */
	BroadcastReceiver mReceiver = null;
	
	/** 課金フラグ */
	private boolean isDeposit = false;
	
	/** 音声制御をするかしないかのフラグ */
	private boolean useSound = false;
	
	/**
	 * Interface captured when a deposit popup is launched; executeCallbackAfterEvent answers
	 * through it once focus comes back.
	 */
	private CommandInterface mCommandIF = null;
	
	/**
	 * Parameters of the latest deposit request; its "callback" value names the page function run
	 * after the popup closes.
	 */
	private JSONObject mDepositParams = null;
	
	/**
	 * コンストラクタ
	 * 
	 * @param context 
	 * @param useSound 音声制御をするかしないかのフラグ
	 */
	public WebAppJavaScriptCommand(Context context, boolean useSound){
		mActivity = context;
		
		// new Handler() binds to the Looper of the constructing thread, so the constructor must
		// run on a thread that has one; onNeedUpgrade posts its work there.
		mHandler = new Handler();
		this.useSound = useSound;
		
		if (this.useSound) {
			mController = new WebAppSoundController(mActivity);
			
			 mReceiver = new BroadcastReceiver(){
				 @Override
				 public void onReceive(Context ctx, Intent intent) {
					 if(mController != null){
						 mController.onSoundIntent(intent.getAction());
					 }
				 }
			 };
			 // Registered for user-present, screen-on and screen-off broadcasts; the matching
			 // unregister happens only in onDestroy, which must be called to release it.
			 mActivity.registerReceiver(mReceiver, WebAppInfo.getSoundIntentFilter());
		}
	}
	/**
	 * コマンド実行
	 */
	@Override
	public void onCommand(CommandInterface cmdIf, String cmd, JSONObject params) {
		super.onCommand(cmdIf, cmd, params);
		
		// control_sound is acted on only when useSound is true, which is also the only case where
		// mController is created; any other "type", including the empty string from a missing key,
		// is ignored.
		if(cmd.equals("control_sound") && this.useSound){
			String type = WebAppInfo.getJSONParam(params, "type");
			if(type.equals("BGM")){
				mController.onBGMControl(params, cmdIf);
			}else if(type.equals("SE")){
				mController.onSEControl(params, cmdIf);
			}
		}
	}
	/**
	 * deposit
	 */
	@Override
	public void onShowDepositProductDialog(CommandInterface cmdIf, JSONObject params){
		String appId = "";
		// mDepositParams is replaced on every call, even while a popup is already open. The callback sent
		// later uses the "callback" of the latest request.
		mDepositParams = params;
		try {
			appId = params.getString("applicationId");
		} catch (JSONException e) {
			GLog.printStackTrace(TAG, e);
		}
		// The flag lets only one popup launch at a time; it is cleared in onWindowFocus when focus
		// returns, and that is when the page callback fires. A missing applicationId still
		// launches the popup, with an empty id.
		if (!isDeposit) {
			isDeposit = true;
			mCommandIF = cmdIf;
			Deposit.launchDepositPopup(mActivity, appId);
		}
	}
	/**
	 * ログアウト処理
	 */
	@Override
	public void onLogout(CommandInterface cmdIf, JSONObject params){
		// Outcomes of the logout step and of the re-login that may follow are both reported
		// through mListener; when no listener is set they are dropped.
		LogoutListener logoutListener = new LogoutListener() {
			
			@Override
			public void onLogout() {
				if (mListener != null) {
					mListener.onLogoutSuccess();
				}
			}
			
			@Override
			public void onError() {
				if (mListener != null) {
					mListener.onLogoutFailed("Logout Error");
				}
			}
			
			@Override
			public void onCancel() {
				if (mListener != null) {
					mListener.onLogoutFailed("Logout Cancel");
				}
			}
		};
		AuthorizeListener authorizeListener = new AuthorizeListener() {
			
			@Override
			public void onError() {
				if (mListener != null) {
					mListener.onReLoginFailed("ReLogin Error");
				}
			}
			
			@Override
			public void onCancel() {
				if (mListener != null) {
					mListener.onReLoginFailed("ReLogin Cancel");
				}
			}
			
			@Override
			public void onAuthorized() {
				if (mListener != null) {
					mListener.onReLoginSuccess();
				}
			}
		};
		// The authorizer comes from Injector, so the concrete logout behaviour is that of
		// whichever IAuthorizer is registered there.
		IAuthorizer authorizer = Injector.getInstance(IAuthorizer.class);
		authorizer.logout(mActivity, logoutListener, authorizeListener, null);
	}
	
	/**
	 * グレード上げ処理
	 */
	@Override
	public void onNeedUpgrade(final CommandInterface cmdIf, final JSONObject params) {
		mHandler.post(new Runnable(){
			@Override
			public void run() {
				// A missing or non-numeric "target_grade" leaves grade 0, and a missing
				// "service_code" leaves serviceCode null; both are still passed to upgrade.
				int grade = 0;
				String serviceCode = null;
				if (params.has("target_grade")) {
					try {
						grade = Integer.parseInt(params.getString("target_grade"));
					} catch (Exception e) {
						GLog.printStackTrace(TAG, e);
					}
				}
				
				try {
					serviceCode = params.getString("service_code");
				} catch (JSONException e) {
					GLog.printStackTrace(TAG, e);
				}
				
				Injector.getInstance(IAuthorizer.class).upgrade(mActivity.getApplicationContext(), grade, serviceCode, new UpgradeListener(){
					@Override
					public void onUpgrade() {
						// On success the session id is refreshed first, and the page hears
						// "success" only if that refresh succeeds; a failed refresh reports "fail"
						// even though the upgrade itself went through.
						new Session().refreshSessionId(mActivity.getApplicationContext(), new OnResponseCallbackInternal<String>() {
							
							@Override
							public void onSuccess(int status, HeaderIterator responseHeaders, String result) {
								callbackResult(params, true);
							}
							
							@Override
							public void onFailure(int status, HeaderIterator response, String result) {
								callbackResult(params, false);
							}
						});
					}

					@Override
					public void onCancel() {
						// Cancel and error results are posted back to mHandler, so their callbacks
						// run on the handler's thread.
						mHandler.post(new Runnable() {
						    @Override
						    public void run() {
						    	callbackResult(params, false);
						    }
						});
					}

					@Override
					public void onError() {
						mHandler.post(new Runnable() {
						    @Override
						    public void run() {
						    	callbackResult(params, false);
						    }
						});
					}
					
				}, null);
				
			}
			
			/**
			 * グレード上げの結果をコールバックする
			 * 
			 * @param params
			 * @param isUpdated 成功したかどうか
			 */
			private void callbackResult(final JSONObject params, boolean isUpdated) {
				JSONObject returnJSON = new JSONObject();
				try {
					returnJSON.put("result", isUpdated ? "success" : "fail");
					// callback_url is sent back only on success and only if the request carried
					// one. A missing "callback" key throws, is logged, and no answer reaches the
					// page.
					if(isUpdated && params.has("callback_url")){
						returnJSON.put("callback_url", params.getString("callback_url"));
					}					
					cmdIf.executeCallback(params.getString("callback"), returnJSON);
				} catch (JSONException e) {
					GLog.printStackTrace(TAG, e);
				}
			}
		});
	}
	
	/**
	 * 課金注文ResendingOrder確認ダイアログの処理
	 */
	@Override
	public void onConfirmDepositOrderSending(final CommandInterface cmdIf, JSONObject params) {
		String callback = null;
		try {
			callback = params.getString("callback");
		} catch (JSONException e) {
			GLog.printStackTrace(TAG, e);
			// Without a "callback" name there is nothing to answer, so the dialog is not shown at
			// all.
			return;
		}
		final String callback_ = callback;
		// optString gives an empty string when applicationId is missing, instead of throwing.
		final String appid = params.optString("applicationId");
		Deposit.showResendingOrderDialog(mActivity, appid, new Deposit.ResendingOrderListener() {
			
			@Override
			public void onNotFound() {
				// Each of the four outcomes sends a single "result" value: noreceipt, completed,
				// cancelled or failure.
				JSONObject json = new JSONObject();
				try {
					json.put("result", "noreceipt");
					cmdIf.executeCallback(callback_, json);
				} catch (JSONException e) {
					GLog.printStackTrace(TAG, e);
				}
			}
			
			@Override
			public void onCompleted() {
				JSONObject json = new JSONObject();
				try {
					json.put("result", "completed");
					cmdIf.executeCallback(callback_, json);
				} catch (JSONException e) {
					GLog.printStackTrace(TAG, e);
				}
			}
			
			@Override
			public void onCancelled() {
				JSONObject json = new JSONObject();
				try {
					json.put("result", "cancelled");
					cmdIf.executeCallback(callback_, json);
				} catch (JSONException e) {
					GLog.printStackTrace(TAG, e);
				}
			}
			
			@Override
			public void onFailed() {
				JSONObject json = new JSONObject();
				try {
					json.put("result", "failure");
					cmdIf.executeCallback(callback_, json);
				} catch (JSONException e) {
					GLog.printStackTrace(TAG, e);
				}
			}
		});
	}

	/**
	 * 課金処理後にコマンド実行
	 */
	public void executeCallbackAfterEvent() {
		String callback = "";
		try {
			// If no deposit request was stored, the exception is caught and logged and the
			// callback name stays empty; it is still executed when mCommandIF is set.
			callback = mDepositParams.getString("callback");
		} catch (Exception e) {
			GLog.printStackTrace(TAG, e);
		}
		if(mCommandIF != null){
			mCommandIF.executeCallback(callback, new JSONObject());
		}
	}
	
	/**
	 * Windowのフォーカス変更イベントをキャッチした際に呼び出されるメソッドです
	 * 
	 * @param hasFocus フラグ
	 */
	public void onWindowFocus(boolean hasFocus){
		//課金用
		if (isDeposit) {
			// Focus coming back after the popup was launched is taken as the popup having closed;
			// losing focus is ignored here and the flag stays set.
			if (hasFocus) {
				executeCallbackAfterEvent();
				isDeposit = false;
			}
		}

		if(mController != null){
			mController.onWindowFocus(hasFocus);
		}
	}
	
	/**
	 * Activityにonpauseが来た場合に呼ばれるメソッドです
	 */
	public void onPause(){
		if(mController != null){
			mController.onSoundPause();
		}
	}
	
	/**
	 * Activityにonresumeが来た場合に呼ばれるメソッドです
	 */
	public void onResume(){
		if(mController != null){
			mController.onSoundResume();
		}
	}
	
	/**
	 * 本クラスに対するdestroyを実行します
	 */
	public void onDestroy(){
		
		// Only the receiver registered in the constructor, which exists only with useSound, is
		// unregistered.
		if(mReceiver != null){
			mActivity.unregisterReceiver(mReceiver);
		}
	}
	/**
	 * Receives logout and re-login outcomes from onLogout; may stay null.
	 */
	private WebAppReloginListener mListener = null;

	public void setReloginListener(WebAppReloginListener listener) {
		mListener = listener;
	}

	/** Webアプリから再認証を求められた際に呼び出されるインタフェースです */
	public  interface WebAppReloginListener {
		/** ログアウトの成功時に呼び出されます */
		void onLogoutSuccess();
		/** ログアウトの失敗時に呼び出されます */
		void onLogoutFailed(String result);
		/** 再ログインの成功時に呼び出されます */
		void onReLoginSuccess();
		/** 再ログインの失敗時に呼び出されます */
		void onReLoginFailed(String result);
	}
}
