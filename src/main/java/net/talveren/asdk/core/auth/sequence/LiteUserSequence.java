/*
 * Runs a lite-user OAuth sign-in and reports the outcome through the shared mListener with
 * onSuccess or onError. run either succeeds at once when an access token exists, or reads the user
 * key (refreshing the device uuid first if needed) and then chooses sandbox browser authorization,
 * a lite-user enter request or single sign-on. Every HTTP step goes through request, whose
 * redirect listener sends each redirect scheme to a new authorization, account setup, access-token
 * exchange or a further request. Inside request, the flow moves forward only by redirects.
 */
package net.talveren.asdk.core.auth.sequence;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import net.talveren.asdk.core.Core;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.auth.AppStart;
import net.talveren.asdk.core.auth.AuthorizeContext;
import net.talveren.asdk.core.auth.OAuthNormalDao;
import net.talveren.asdk.core.auth.OAuthResponseRedirectActivity;
import net.talveren.asdk.core.auth.OAuthUtil;
import net.talveren.asdk.core.auth.OnOAuthResponseListener;
import net.talveren.asdk.core.auth.SetupActivity;
import net.talveren.asdk.core.auth.UserInfoUpdater;
import net.talveren.asdk.core.auth.sso.SingleSignOn;
import net.talveren.asdk.core.request.Constants;
import net.talveren.asdk.core.request.GreeRequest;
import net.talveren.asdk.core.request.OnResponseCallbackInternal;
import net.talveren.asdk.core.request.RedirectHandler;
import net.talveren.asdk.core.request.StringConverter;
import net.talveren.asdk.core.request.helper.MethodHelper;
import net.talveren.asdk.core.util.DeviceInfo;
import net.talveren.asdk.core.util.Scheme;
import net.talveren.asdk.core.util.Url;
import net.talveren.asdk.core.util.Util;
import oauth.signpost.exception.OAuthException;

import org.apache.http.HeaderIterator;

public class LiteUserSequence extends AuthorizeSequenceBase {

    private static final String TAG = LiteUserSequence.class.getSimpleName();

    /**
     * Read from AuthorizeContext just before startOAuth and appended to every URL built by
     * request; subclasses also pass it when asking for the app list.
     */
    protected String mUserKey = null;

    /**
     * Created in a field initializer, so it is bound to the looper of the thread that constructs
     * the sequence; run hands it to mOAuthDao.
     */
    protected Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            // Message 1 without an access token restarts from a fresh request token; any other
            // message, or a token already held, ends the sequence with onError.
            if (!mAuthorizer.hasOAuthAccessToken() && msg.what == 1) {
                mAuthorizer.retrieveRequestToken(null, new OnOAuthResponseListener<String>() {
                    @Override
                    public void onSuccess(String responseBody) {
                        request(responseBody);
                        // The request token parameters are cleared on both outcomes once the token
                        // has been used or has failed.
                        mAuthorizer.clearRequestTokenParams();
                    }

                    @Override
                    public void onFailure(OAuthException e) {
                        OAuthUtil.handleException(e, mContext, null, null, null);
                        mAuthorizer.clearRequestTokenParams();
                        mListener.onError();
                    }
                });
            } else {
                mListener.onError();
            }
        };
    };

    protected OAuthNormalDao mOAuthDao = Injector.getInstance(OAuthNormalDao.class);

    public LiteUserSequence(Context context, String serviceCode) {
        super(context, serviceCode);
    }

    protected void run() {
        GLog.d(TAG, "enter run");
        // The DAO is set up before branching because it carries this sequence's authorizer,
        // context, listener and handler for the later steps.
        mOAuthDao.initalize(mAuthorizer, mContext, mListener);
        mOAuthDao.setRedircetToSetupActivity(false);
        mOAuthDao.setHandler(mHandler);
        // With a token already present, the user info refresh is started but success is reported
        // without waiting for it.
        if (mAuthorizer.hasOAuthAccessToken()) {
            new UserInfoUpdater(mContext).request();
            mListener.onSuccess();


            GLog.d(TAG, "exit run : has access token");
        } else if (!mHasUuid) {
            //Handle uuid initialize does not completed
            DeviceInfo.updateUuid(new OnResponseCallbackInternal<String>() {
                @Override
                public void onSuccess(int statusCode, HeaderIterator headers, String response) {
                    // The user key is read only after the uuid update succeeds; a failed update
                    // ends with onError and no OAuth attempt.
                    mUserKey = AuthorizeContext.getUserKey();
                    startOAuth();
                }

                @Override
                public void onFailure(int statusCode, HeaderIterator headers, String response) {
                    GLog.d(TAG, "ResponseCode: " + statusCode + " Response: " + response);
                    mListener.onError();
                }
            });
            GLog.d(TAG, "exit run : has not uuid");
        } else {
            mUserKey = AuthorizeContext.getUserKey();
            startOAuth();
            GLog.d(TAG, "exit run");
        }
    }

    /**
     * Used for the browser, greeapp and apps targets, which always start as a non-lite user.
     */
    protected void startAuthorization(String scheme) {
        startAuthorization(scheme, false);
    }

    protected void startAuthorization(final String scheme, final boolean isLiteUser) {
        final Uri uri = Uri.parse(scheme);
        if (uri == null) {
            GLog.w(TAG, "Illegal scheme for start-authorization.");
            mListener.onError();
        } else {
            // The lite-user flag is set only around issuing the request-token call and is put back
            // to false right after, so later calls default to non-lite.
            mAuthorizer.setIsLiteUser(isLiteUser);
            mAuthorizer.retrieveRequestToken(null,
            new OnOAuthResponseListener<String>() {
                @Override
                public void onSuccess(String responseBody) {
                    // The authorize URL is stored before routing, so the redirect activity path
                    // can use it as well.
                    mOAuthDao.setAuthorizeUrl(responseBody);

                    String targetName = uri.getQueryParameter("target");
                    // A scheme ending in "?target=browser" or "?target=greeapp" opens the redirect
                    // activity; any other target, such as "apps", goes to authorize with the
                    // response body.
                    if ("browser".equals(targetName) || "greeapp".equals(targetName)) {
                        redirect(mContext, scheme);
                    } else {
                        authorize(responseBody);
                    }
                }
                @Override
                public void onFailure(OAuthException e) {
                    OAuthUtil.handleException(e, mContext, null, null, null);
                    mListener.onError();
                }
            });
            mAuthorizer.setIsLiteUser(false);
        }
    }

    private void startOAuth() {
        GLog.d(TAG, "enter startOAuth");
        // Checked in order: sandbox always uses the browser, then the skip setting, then SSO, with
        // login as the fallback when SSO is unavailable.
        if (Url.isSandbox()) {
            startAuthorization(getStartAuthorizationSchemeFor("browser"));
            GLog.d(TAG, "exit startOAuth : is sandbox");
        } else if (Util.shouldSkipLiteUserSSO()) {
            login();
            GLog.d(TAG, "exit startOAuth : started login");
        } else if (!trySso()) {
            login();
            GLog.d(TAG, "exit startOAuth : started login");
        } else {
            GLog.d(TAG, "exit startOAuth : started sso");
        }
    }

    protected String getStartAuthorizationSchemeFor(String targetName) {
        // For example, "greeapp" gives the start-authorization scheme followed by
        // "?target=greeapp".
        return Scheme.getStartAuthorizationScheme() + "?target=" + targetName;
    }

    /**
     * Try SingleSignOn process
     */
    private boolean trySso() {
        // Returns false without starting anything when no SSO request can be made to the
        // configured app package.
        if (!SingleSignOn.isAvailableSsoRequest(mContext, Core.getInstance().getGreeAppPackageName())) {
            return false;
        } else {
            startAuthorization(getStartAuthorizationSchemeFor("greeapp"));
            return true;
        }
    }

    protected void redirect(Context ctx, String scheme) {
        // The redirect activity receives the full start-authorization scheme as its data URI.
        Intent intent = new Intent(ctx, OAuthResponseRedirectActivity.class);
        intent.setData(Uri.parse(scheme));
        ctx.startActivity(intent);
    }

    /**
     * Sending enter_as_lite_user request
     */
    protected void login() {
        GLog.d(TAG, "api_sdk_enter");
        request(getEnterAsLiteUserString());
    }

    protected void authorize(String scheme) {
        request(scheme);
    }

    private String getEnterAsLiteUserString() {
        // The timezone offset in minutes is appended as an extra query parameter to the enter URL.
        return Url.getEnterAsLiteUserWithoutUI()
                + "&tz_offset="
                + Util.timezoneOffsetMinutes();
    }

    private void request(String url) {

        // Both outcomes report an error, because a plain response without a redirect means the
        // flow did not reach any known scheme.
        OnResponseCallbackInternal<String> callback = new OnResponseCallbackInternal<String>() {
            @Override
            public void onSuccess(int statusCode, HeaderIterator headerIterator, String response) {
                GLog.e(TAG, "Response success, code: " + statusCode + " with response: " + response);
                mListener.onError();
            }

            @Override
            public void onFailure(int statusCode, HeaderIterator headerIterator, String response) {
                GLog.e(TAG, "Response failure, code: " + statusCode + " with response: " + response);
                mListener.onError();
            }
        };

        RedirectHandler.OnRedirectListener onRedirectListener;
        onRedirectListener = new RedirectHandler.OnRedirectListener() {
            @Override
            public void onRedirect(String scheme) {
                GLog.d(TAG, "redirect to : " + scheme);
                // Prefixes are tried in order and the first match wins; a redirect to start
                // authorization always marks the user as lite.
                if (scheme.startsWith(Scheme.getStartAuthorizationScheme())) {
                    startAuthorization(scheme, true);
                } else if (scheme.startsWith(Scheme.getChooseAccount())) {
                    SetupActivity.setup(mContext, Url.getEnterAsLiteUser(), mListener);
                } else if (scheme.startsWith(Scheme.getAccessTokenScheme())) {
                    retrieveAccessToken(scheme);
                } else {
                    // Unknown schemes are followed by another request, so redirect chains continue
                    // until they reach one of the known schemes or a plain response.
                    request(scheme);
                }
            }
        };
        RedirectHandler<String> handler = new RedirectHandler<String>(callback, onRedirectListener);
        // The user key is added to each request, including followed redirects, since each one
        // passes through here.
        String requestUrl = AuthorizeContext.appendQueryParameter(url, mUserKey);

        StringConverter converter = new StringConverter();
        GreeRequest request = new GreeRequest(requestUrl, MethodHelper.parseString("GET"));
        // The request is unsigned and asynchronous; results arrive only through the redirect
        // handler.
        request.oauth(Constants.OAUTH_TYPE._NONE)
               .sync(false)
               .request(converter, handler);
    }

    private void retrieveAccessToken(String scheme) {
        // Created on the calling thread so onSuccess can be posted back to that thread's looper.
        final Handler uiHandler = new Handler();

        Uri uri = Uri.parse(scheme);
        if (uri == null) {
            GLog.w(TAG, "Illegal scheme for get-accesstoken.");
            mListener.onError();
            return;
        }

        // Case of the user denied SSO
        String denied = uri.getQueryParameter("denied");
        // Any non-empty denied value means the user refused SSO, so no token exchange is
        // attempted.
        if (!TextUtils.isEmpty(denied)) {
            GLog.d(TAG, "SSO is denied");
            mListener.onError();
            return;
        }

        mAuthorizer.retrieveAccessToken(null, scheme, new OnOAuthResponseListener<Void>() {
            @Override
            public void onSuccess(Void responseBody) {
                new AppStart().request();
                (new Thread(new Runnable(){
                    @Override
                    public void run() {
                        new UserInfoUpdater(mContext).sync(true).request();
                        uiHandler.post(new Runnable(){
                            @Override
                            public void run() {
                                mListener.onSuccess();
                            }
                        });
                    }
                })).start();
            }

            @Override
            public void onFailure(OAuthException e) {
                GLog.e(TAG, "Failed to get access token");
                mListener.onError();
            }
        });
    }
};
