package net.talveren.asdk.core.auth;

import android.content.Context;
import android.os.Handler;

import org.json.JSONArray;

/**
 * What a running sign-in sequence leaves for OAuthResponseRedirectActivity: the authorizer, its
 * listener and handler, the request token's authorize URL and the sign-on app list. Bound in Injector.
 */
public class OAuthNormalDao {
    private IAuthorizer mAuthorizer;
    private Context mContext;
    private SetupActivity.SetupListener mListener;
    private boolean mRedirectToSetupActivity;
    private Handler mHandler;
    private String mAuthorizeUrl;
    private JSONArray mAppList;

    public void initalize(IAuthorizer authorizer, Context context, SetupActivity.SetupListener listener) {
        mAuthorizer = authorizer;
        mContext = context;
        mListener = listener;
        mAuthorizeUrl = null;
        mAppList = null;
    }

    /** Whether the authorize URL opens in SetupActivity rather than in the browser. */
    public void setRedircetToSetupActivity(boolean redirect) {
        mRedirectToSetupActivity = redirect;
    }

    public boolean isRedirectToSetupActivity() {
        return mRedirectToSetupActivity;
    }

    /** what == 1 fetches a new request token and follows it; any other message is an error. */
    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    public Handler getHandler() {
        return mHandler;
    }

    public void setAuthorizeUrl(String url) {
        mAuthorizeUrl = url;
    }

    public String getAuthorizeUrl() {
        return mAuthorizeUrl;
    }

    public void setAppList(JSONArray appList) {
        mAppList = appList;
    }

    public JSONArray getAppList() {
        return mAppList;
    }

    public IAuthorizer getAuthorizer() {
        return mAuthorizer;
    }

    public Context getContext() {
        return mContext;
    }

    public SetupActivity.SetupListener getListener() {
        return mListener;
    }
}
