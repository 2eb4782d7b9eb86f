/*
 * Holds the parts of one API request, set through the Internal setters, and sends them when run as
 * a Runnable. run hands the stored method, action, version, query, body, headers and OAuth type to
 * a new ApiNetRequest and forwards its outcomes to the OnApiResponseCallback given at
 * construction. A response asking for more permission also records the message through
 * RequestExecuter.putHistory. showPermissionConfirmation lets the user accept or refuse on the
 * main thread and reports the answer to an OnPermissionConfirmInternalListener. Subclasses decide
 * which post data is acceptable.
 */
package net.talveren.asdk.core.apinet;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;

import net.talveren.asdk.api.request.ApiResponse;
import net.talveren.asdk.api.request.OnApiResponseCallback;
import net.talveren.asdk.core.GLog;

import org.json.JSONObject;

public abstract class InternalRequestMessage implements Runnable {
    private static final String TAG = InternalRequestMessage.class.getSimpleName();

	public static final String INPUT_KEY_PLATFORM = "platform";
	public static final String INPUT_VALUE_PLATFORM = "android";
	
    /**
     * Told which way the user answered the permission dialog; each call receives this message.
     */
    public interface OnPermissionConfirmInternalListener {
		void onUpdatedPermission(InternalRequestMessage message);
		void onCanceledUpdatePermission(InternalRequestMessage message);
	}

	/**
	 * Three-legged requests add the access token secret to the signing key and oauth_token to the
	 * signed parameters; two-legged ones use only the consumer secret and go through
	 * JsonClient.oauth2.
	 */
	public enum OAUTH_TYPE {
		_3LEGGED,
		_2LEGGED
	}
	
	/**
	 * Requests are three-legged unless setOAuthType changes this before run.
	 */
	protected OAUTH_TYPE mOAuthType = OAUTH_TYPE._3LEGGED;
	
	protected String mAction;
	protected String mMethod;
	protected Map<String, Object> mQueryParameters;
	protected String mPostData;
	protected Map<String, String> mHeaders;
	protected boolean mIsSecure = false;
		
	protected OnApiResponseCallback mCallback;
    protected boolean mAllowShowDialog = true;
    protected String mVersion = null;
	/**
	 * Set when the dialog is built and cleared on every answer path, so finish only dismisses one
	 * that was not answered.
	 */
	private Dialog mDialog = null;
	private Context mContext;
	
	OnPermissionConfirmInternalListener mListener;

	public void setOAuthType(OAUTH_TYPE type) {
		mOAuthType = type;
	}
	
	public void setActionInternal(String action) {
		mAction = action;
	}
	
	public void setMethodInternal(String method) {
		mMethod = method;
	}
	
	public void setQueryParametersInternal(Map<String, Object> params) {
		mQueryParameters = params;
	}
	
	/**
	 * A rejected body throws IllegalStateException and leaves mPostData as it was.
	 */
	public void setPostDataInternal(String postData) {
		if (!validatePostData(postData)) {
			throw new IllegalStateException("invalid post data");
		}
		mPostData = postData;
	}
	
	public void setHeadersInternal(Map<String, String> headers) {
		mHeaders = headers;
	}
	
	public void setIsSecureInternal(boolean isSecure) {
		mIsSecure = isSecure;
	}
	
	public void setVersionInternal(String version) {
		mVersion = version;
	}

	public String getAction() {
		return mAction;
	}
	
	public String getMethod() {
		return mMethod;
	}
	
	public String getVersion(){
		return mVersion;
	}
	
	public InternalRequestMessage(Context context, OnApiResponseCallback callback){
		mContext = context;
		mCallback = callback;
	}
	
	@Override
	public void run() {
		GLog.d(TAG, "start request action : " + mAction);
	
		// A fresh ApiNetRequest for each run, because that class keeps the method and URL of its
		// last request for the signature check; false is passed for sync.
		ApiNetRequest apiNetRequest = new ApiNetRequest();
		apiNetRequest.oauth(mOAuthType, mVersion, mAction, mMethod, mQueryParameters, mPostData, mHeaders, 
				false, mIsSecure, new OnApiNetResponseCallback() {
			@Override
			public void onSuccess(int result,
					JSONObject entry, ApiResponse.Paging paging,
					String response) {
				if (mCallback != null) {
					mCallback.onSuccess(result, entry, paging, response);
				}
				
			}
			
			@Override
			public void onFailure(int error, int responseCode,
					Map<String, String> headers, String response) {
				if (mCallback != null) {
					mCallback.onFailure(error, responseCode, headers, response);
				}
			}

			@Override
			public void onPermissionScopedOut(String resultUrl) {
				if (mCallback != null) {
					mCallback.onPermissionScopedOut(resultUrl);
				}
				// Runs after the caller has been told, and only on the permission path.
				RequestExecuter.putHistory(InternalRequestMessage.this);
			}
		});
	}
	
	/**
	 * Shows an OK/Cancel dialog on the main thread and reports the choice to the listener.
	 */
	public boolean showPermissionConfirmation(final OnPermissionConfirmInternalListener listener) {
		// Kept in a field, so the click handlers read the listener given by the latest call.
		mListener = listener;

		Handler handler = new Handler(Looper.getMainLooper());

		// Returns true right after posting, before the dialog appears or is answered; the answer
		// arrives only through the listener.
		handler.post(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
				final DialogInterface.OnClickListener cancelAnswer = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mDialog = null;
						if (mListener != null) 
						{
							mListener.onCanceledUpdatePermission(InternalRequestMessage.this);
						}
					}
				};
				
				mDialog = alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mDialog = null;
						if (mListener != null) 
						{
							mListener.onUpdatedPermission(InternalRequestMessage.this);
						}
					}
				})
				.setNegativeButton("Cancel", cancelAnswer)
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Back or a touch outside answers as Cancel does.
						cancelAnswer.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
					}
				}).create();

				mDialog.show();
			}
		});
		return true;
	}
	
	/**
	 * Closes the permission dialog if it is still open; no listener call is made here.
	 */
	public void finish() {
		if (mDialog != null) {
			mDialog.dismiss();
		}
	}

	/**
	 * Decides whether setPostDataInternal accepts a body.
	 */
	protected abstract boolean validatePostData(String postData);
}
