/*
 * Changes the lite-user flow into a normal-user flow by overriding login and authorize. login
 * fetches the app list for mUserKey, stores its "entry" array in the DAO and starts authorization
 * with target "apps". Because that target is neither browser nor greeapp, the inherited routing
 * then calls authorize, which redirects to the SSO-require scheme.
 */
package net.talveren.asdk.core.auth.sequence;

import android.content.Context;

import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.auth.OAuthUtil;
import net.talveren.asdk.core.request.OnResponseCallbackInternal;
import net.talveren.asdk.core.util.Scheme;

import org.apache.http.HeaderIterator;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NormalUserSequence extends LiteUserSequence {

    private static final String TAG = NormalUserSequence.class.getSimpleName();

    public NormalUserSequence(Context context, String serviceCode) {
        super(context, serviceCode);
    }

    @Override
    protected void login() {
        startSso();
    }

    @Override
    protected void authorize(String scheme) {
        // The request-token response is ignored; control always passes to the redirect activity
        // with the SSO-require scheme.
        redirect(mContext, Scheme.getSsoRequireScheme());
    }

    private void startSso() {
        OAuthUtil.requestAppList(mUserKey, new OnResponseCallbackInternal<String>() {
            @Override
            public void onSuccess(int statusCode, HeaderIterator headerIterator, String response) {
                GLog.d(TAG, "app list = " + response);
                try {
                    JSONObject json = new JSONObject(response);
                    // A response that is not JSON, or that has no "entry" array, throws and ends
                    // with onError.
                    JSONArray arr = json.getJSONArray("entry");

                    mOAuthDao.setAppList(arr);
                    // Reaches authorize through the inherited routing, because "apps" is not a
                    // redirect target.
                    startAuthorization(getStartAuthorizationSchemeFor("apps"));
                } catch (JSONException e) {
                    if (mListener != null) {
                        mListener.onError();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, HeaderIterator headerIterator, String response) {
                GLog.d(TAG, "ResponseCode: " + statusCode + " Response: " + response);
                mListener.onError();
            }
        });
    }
};
