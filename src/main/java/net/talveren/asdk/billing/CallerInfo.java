package net.talveren.asdk.billing;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import net.talveren.asdk.core.Core;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.RR;

/**
 * Static holder for values the game passes in the launching Intent; they persist until the next
 * initialize().
 */
public class CallerInfo {
	
	/**
	 * ゲームからのuser_idをセットするintentのkey
	 * The key of user_id intent that set from the game
	 */
	static final String KEY_USER_ID = "user_id";
	
	/**
	 * ゲームからのapp_idをセットするintentのkey
	 * The key of app_id intent that set from the game
	 */
	static final String KEY_APP_ID = "app_id";
	
	/**
	 * ゲームからのconsume_coinをセットするintentのkey
	 * The key of consume_coin intent that set from the game
	 */
	static final String KEY_CONSUME_COIN = "consume_coin";
	
	private static final String TAG = CallerInfo.class.getSimpleName();
	private static String sUserId;
	private static String sAppId;
	private static long sConsumeCoin;
	
	/**
	 * Intentのextrasからuser_id、app_id、consume_coinを保持する
	 * Hold the user_id, app_id and consume_coin from the Intent extras.
	 * @param intent Intent
	 * @return user_idまたはapp_idがセットされていない場合はfalse<br/>
	 * If the user_id or app_id is not set, return false.
	 */
	public static boolean initialize( Intent intent ) {
		Bundle extras = intent.getExtras();
		if( extras != null ) {
			sUserId = extras.getString(KEY_USER_ID);
			sAppId = extras.getString(KEY_APP_ID);
			// getLong returns 0 when consume_coin is absent, and that is not treated as an error.
			sConsumeCoin = extras.getLong(KEY_CONSUME_COIN);
			// With extras present the fields are overwritten even on failure; with no extras they
			// keep earlier values.
			if( sUserId != null && sAppId != null ) {
				return true;
			}
		}
		GLog.e( TAG, "extras has not contained userId and appId." );
		return false;
	}
	
	/**
	 * ゲーム側から引き渡されたuser_idを返す
	 * Return the user_id that was handed over from the game.
	 * @return user_id
	 */
	static String getUserId() {
		return sUserId;
	}
	
	/**
	 * ゲーム側から引き渡されたapp_idを返す
	 * Return the app_id that was handed over from the game.
	 * @return app_id
	 */
	static String getAppId() {
		return sAppId;
	}
	
	/**
	 * ゲーム側から引き渡されたconsume_coinを返す
	 * Return the consume_coin that was handed over from the game.
	 * @return consume_coin
	 */
	static long getConsumeCoin() {
		return sConsumeCoin;
	}
	
	/**
	 * ユーザーの同一性確認用
	 * For user identity verification
	 * @return ユーザー同一性確認成否<br/>Whether the local user matches the given user_id
	 */
	static boolean isValidUserId() {
		String localUserId = Core.getLocalUserId();
		// False when no local user is signed in, even if sUserId is also null.
		return (localUserId != null && localUserId.equals(sUserId));
	}
	
	/**
	 * 開発者情報生成
	 * Generation of developer information
	 * @return 開発者情報(ここにはuser_id,app_id)<br/>Developer information
	 */
	static String getDeveloperPayload(){
		// Example: user_id=123,app_id=456.
		return KEY_USER_ID + "=" + sUserId + "," + KEY_APP_ID + "=" + sAppId;
	}
	
	/**
	 * Intent値異常エラーダイアログを表示する
	 * Show the intent value error dialog
	 * @param context コンテキスト<br/>Context
	 * @param listener ダイアログボタンが押された時の処理を定義したリスナー<br/>
	 * Listeners that define the processes performed by pressing the dialog button
	 */
	static void showIntentError(Context context, DialogInterface.OnClickListener listener) {
		new AlertDialog.Builder( context )
		    .setIcon(android.R.drawable.ic_dialog_alert)
		    .setTitle( context.getString(RR.string("gree_alert_error_title")) )
		    .setMessage( context.getString(RR.string("gree_alert_system_error_message")) )
		    .setPositiveButton( context.getString(android.R.string.ok), listener )
		    .setCancelable(false)
		    .create()
		    .show();
	}
}
