/*
 * Keeps the access token, its secret and the user id in two places: in CoreData, where the getters
 * read them, and in private shared preferences, which the constructor copies into CoreData.
 * authorize starts a user sequence whose listener detaches itself from OAuthNormalDao when the
 * sequence ends. retrieveRequestToken records a consumer and provider in fields.
 * retrieveAccessToken must come after it: it checks the callback against those fields, stores the
 * new token and clears them. OAuth calls run on the platform thread, and their listeners are
 * always answered on the UI thread. Logout and upgrade are signed requests to the secure API that
 * clear the stored token or reload the local user.
 */
package net.talveren.asdk.core.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

import oauth.signpost.OAuth;
import oauth.signpost.basic.DefaultOAuthConsumer;
import oauth.signpost.basic.DefaultOAuthProvider;
import oauth.signpost.exception.OAuthException;
import oauth.signpost.exception.OAuthExpectationFailedException;

import org.apache.http.HeaderIterator;
import org.apache.http.HttpStatus;

import net.talveren.asdk.api.GreePlatform;
import net.talveren.asdk.api.auth.Authorizer.UpdatedLocalUserListener;
import net.talveren.asdk.core.Core;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.auth.sequence.LiteUserSequence;
import net.talveren.asdk.core.auth.sequence.NormalUserSequence;
import net.talveren.asdk.core.request.JsonClient;
import net.talveren.asdk.core.request.OnResponseCallbackInternal;
import net.talveren.asdk.core.util.CoreData;
import net.talveren.asdk.core.util.Scheme;
import net.talveren.asdk.core.util.Url;

/**
 * The IAuthorizer bound in Injector. The access token, its secret and the user's id are the
 * settings oauthAccessToken, oauthAccessTokenSecret and oauthUserId, kept across runs in the
 * application's shared preferences. A sign-in of grade 2 or more runs NormalUserSequence, any
 * other LiteUserSequence.
 */
public class AuthorizerCore implements IAuthorizer {
    private static final String TAG = AuthorizerCore.class.getSimpleName();
    private static final String PREFS_NAME = "net.talveren.asdk.auth";
    /**
     * store writes its values by index into these keys, so values[0] is the token, values[1] the
     * secret and values[2] the user id.
     */
    private static final String[] KEYS = {"oauthAccessToken", "oauthAccessTokenSecret", "oauthUserId"};

    private final SharedPreferences mPrefs;
    /** The request token's consumer and provider, from retrieveRequestToken to retrieveAccessToken. */
    private DefaultOAuthConsumer mConsumer;
    private DefaultOAuthProvider mProvider;
    /** Query parameters of the next request-token request: target_grade, service_code. */
    private final Map<String, String> mRequestTokenParams = new HashMap<String, String>();
    /**
     * Read only when a request token is built; it changes only through setIsLiteUser.
     */
    private boolean mIsLiteUser;

    public AuthorizerCore(Context context) {
        // MODE_PRIVATE keeps the preferences file readable only by this application.
        mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        for (String key : KEYS) {
            // A value already in CoreData wins over the stored one; a missing key is filled from
            // preferences, with null when nothing was ever stored.
            if (CoreData.get(key) == null) {
                CoreData.put(key, mPrefs.getString(key, null));
            }
        }
    }

    @Override
    public boolean hasOAuthAccessToken() {
        // Both the token and the secret must be present; the user id is not checked.
        return getOAuthAccessToken() != null && getOAuthAccessTokenSecret() != null;
    }

    @Override
    public String getOAuthAccessToken() {
        return CoreData.get("oauthAccessToken");
    }

    @Override
    public String getOAuthAccessTokenSecret() {
        return CoreData.get("oauthAccessTokenSecret");
    }

    @Override
    public String getOAuthUserId() {
        return CoreData.get("oauthUserId");
    }

    /**
     * Writes all three keys at once to CoreData and to preferences. Passing null, cast to
     * String[], clears all three, as logout does. Otherwise at least three values are needed, or
     * values[i] throws ArrayIndexOutOfBoundsException.
     */
    private void store(String... values) {
        SharedPreferences.Editor editor = mPrefs.edit();
        for (int i = 0; i < KEYS.length; i++) {
            String value = values == null ? null : values[i];
            CoreData.put(KEYS[i], value);
            editor.putString(KEYS[i], value);
        }
        // commit writes on the calling thread before it returns; CoreData already holds the new
        // values by then.
        editor.commit();
    }

    @Override
    public void authorize(Context context, int userGrade, String serviceCode, final AuthorizeListener listener,
            final UpdatedLocalUserListener updatedListener) {
        // The parameters are rebuilt for every sign-in, so values from an earlier sign-in never
        // carry over. For example, authorize(context, 0, null, ...) leaves the map empty.
        mRequestTokenParams.clear();
        // A grade of 0 or below sends no target_grade, so the server is not asked for any
        // particular grade.
        if (userGrade > 0) {
            mRequestTokenParams.put("target_grade", String.valueOf(userGrade));
        }
        if (serviceCode != null) {
            mRequestTokenParams.put("service_code", serviceCode);
        }
        // The choice rests on the grade alone: grade 1 gives LiteUserSequence, and grade 2 gives
        // NormalUserSequence. The assignment compiles only because NormalUserSequence is a
        // LiteUserSequence.
        LiteUserSequence sequence = userGrade >= 2 ? new NormalUserSequence(context, serviceCode)
                : new LiteUserSequence(context, serviceCode);
        sequence.start(new SetupActivity.SetupListener() {
            @Override
            public void onSuccess() {
                // Each outcome first detaches this listener from the DAO and only then tells the
                // caller.
                forget();
                if (listener != null) {
                    listener.onAuthorized();
                }
                // failed reports through the same listener's onError when no user could be loaded;
                // with no AuthorizeListener, nothing is reported.
                notifyUpdated(updatedListener, listener == null ? null : new Runnable() {
                    @Override
                    public void run() {
                        listener.onError();
                    }
                });
            }

            @Override
            public void onCancel() {
                forget();
                if (listener != null) {
                    listener.onCancel();
                }
            }

            @Override
            public void onError() {
                forget();
                if (listener != null) {
                    listener.onError();
                }
            }

            /** The sequence has ended: the DAO forgets it, so that stray callbacks are ignored. */
            private void forget() {
                OAuthNormalDao dao = Injector.getInstance(OAuthNormalDao.class);
                // The DAO is cleared only while it still holds this sequence's listener, so a
                // newer sign-in that has already replaced it is left alone.
                if (dao.getListener() == this) {
                    // initalize with nulls also drops the authorize URL and the app list.
                    dao.initalize(null, null, null);
                    dao.setHandler(null);
                }
            }
        });
    }

    /**
     * Tells the listener on the main thread once the user is loaded, or runs failed when no user
     * was loaded. The user's loading runs on the platform thread and reports on the main thread, so
     * a task queued after it there comes after it.
     */
    private static void notifyUpdated(final UpdatedLocalUserListener listener, final Runnable failed) {
        // With no update listener nothing is queued, and failed never runs.
        if (listener == null) {
            return;
        }
        Core.runOnGreePlatformThread(new Runnable() {
            @Override
            public void run() {
                Core.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Checked on the UI thread when the task runs, so it sees whatever the
                        // loading left.
                        if (GreePlatform.getLocalUser() != null) {
                            listener.onUpdateLocalUser();
                        } else {
                            GLog.w(TAG, "the local user could not be loaded");
                            if (failed != null) {
                                failed.run();
                            }
                        }
                    }
                });
            }
        });
    }

    @Override
    public void logout(final Context context, final LogoutListener logoutListener,
            final AuthorizeListener authorizeListener, final UpdatedLocalUserListener updatedListener) {
        requestLogout(logoutListener, new Runnable() {
            @Override
            public void run() {
                // The new sign-in uses grade 0 and no service code, so it asks for no particular
                // grade.
                authorize(context, 0, null, authorizeListener, updatedListener);
            }
        });
    }

    @Override
    public void directLogout(final Context context, LogoutListener listener, boolean reauthorize) {
        // Without reauthorize, next is null and the logout ends once the listener is told.
        requestLogout(listener, !reauthorize ? null : new Runnable() {
            @Override
            public void run() {
                authorize(context, 0, null, null, null);
            }
        });
    }

    /** Revokes the token on the server and forgets it and the user; then runs next, if any. */
    private void requestLogout(final LogoutListener listener, final Runnable next) {
        new JsonClient().oauth(Url.getGreeSecureApiEndpointWithAction("auth/logout"), "POST", null, "{}", false,
                new OnResponseCallbackInternal<String>() {
                    @Override
                    public void onSuccess(int responseCode, HeaderIterator headers, String response) {
                        // The token is cleared before the listeners run, so hasOAuthAccessToken is
                        // already false when onLogout is called.
                        store((String[]) null);
                        GreePlatform.setLocalUser(null);
                        if (listener != null) {
                            listener.onLogout();
                        }
                        if (next != null) {
                            // next runs after onLogout, so a new sign-in starts only once the
                            // logout has been reported.
                            next.run();
                        }
                    }

                    @Override
                    public void onFailure(int responseCode, HeaderIterator headers, String response) {
                        GLog.w(TAG, "logout failed: " + responseCode + " " + response);
                        // On any other failure status the stored token and user are kept, and next
                        // never runs after a failure.
                        if (responseCode == HttpStatus.SC_UNAUTHORIZED) {
                            // The server no longer knows the token: it and the user are forgotten all the same.
                            store((String[]) null);
                            GreePlatform.setLocalUser(null);
                        }
                        if (listener != null) {
                            listener.onError();
                        }
                    }
                });
    }

    @Override
    public void upgrade(final Context context, int targetGrade, String serviceCode, final UpgradeListener listener,
            final UpdatedLocalUserListener updatedListener) {
        // Unlike authorize, target_grade is always sent here, even for 0 or a negative grade.
        Map<String, String> params = new HashMap<String, String>();
        params.put("target_grade", String.valueOf(targetGrade));
        if (serviceCode != null) {
            params.put("service_code", serviceCode);
        }
        // The parameters go in the query string, not in the "{}" body. Grade 3 and service code x
        // give ...auth/upgrade?target_grade=3&service_code=x, with the pairs in the map's
        // iteration order.
        new JsonClient().oauth(withQuery(Url.getGreeSecureApiEndpointWithAction("auth/upgrade"), params), "POST",
                null, "{}", false, new OnResponseCallbackInternal<String>() {
                    @Override
                    public void onSuccess(int responseCode, HeaderIterator headers, String response) {
                        // The local user is dropped before UserInfoUpdater reloads it;
                        // notifyUpdated then reports whether the reload produced one.
                        GreePlatform.setLocalUser(null);
                        new UserInfoUpdater(context).request();
                        if (listener != null) {
                            listener.onUpgrade();
                        }
                        notifyUpdated(updatedListener, listener == null ? null : new Runnable() {
                            @Override
                            public void run() {
                                listener.onError();
                            }
                        });
                    }

                    @Override
                    public void onFailure(int responseCode, HeaderIterator headers, String response) {
                        GLog.w(TAG, "upgrade failed: " + responseCode + " " + response);
                        if (listener != null) {
                            listener.onError();
                        }
                    }
                });
    }

    /**
     * Appends each entry as key=value, both percent-encoded by OAuth.percentEncode. For url "base"
     * and {target_grade=2}, the result is "base?target_grade=2".
     */
    private static String withQuery(String url, Map<String, String> params) {
        StringBuilder query = new StringBuilder(url);
        for (Map.Entry<String, String> param : params.entrySet()) {
            // indexOf searches the builder, so it sees the pairs already appended. The first pair
            // gets '?' only if the URL had none, and every later pair gets '&'.
            query.append(query.indexOf("?") < 0 ? '?' : '&').append(OAuth.percentEncode(param.getKey()))
                    .append('=').append(OAuth.percentEncode(param.getValue()));
        }
        return query.toString();
    }

    @Override
    public void retrieveRequestToken(Context context, final OnOAuthResponseListener<String> listener) {
        // What the request carries is taken now: the lite-user flag may change once this returns.
        Map<String, String> params = new HashMap<String, String>(mRequestTokenParams);
        // lite_user and context go only into this copy, never into mRequestTokenParams.
        if (mIsLiteUser) {
            params.put("lite_user", "1");
        }
        String userKey = AuthorizeContext.getUserKey();
        if (userKey != null) {
            params.put("context", userKey);
        }
        // consumerKey and consumerSecret must already be in CoreData, since they sign the
        // request-token call.
        final DefaultOAuthConsumer consumer = new DefaultOAuthConsumer(CoreData.get("consumerKey"),
                CoreData.get("consumerSecret"));
        final DefaultOAuthProvider provider = new DefaultOAuthProvider(
                withQuery(Url.getGreeSecureApiEndpointWithAction("oauth/request_token"), params),
                Url.getGreeSecureApiEndpointWithAction("oauth/access_token"),
                Url.getGreeSecureApiEndpointWithAction("oauth/authorize"));
        // The fields are replaced on each call, so retrieveAccessToken works against the newest
        // request only.
        mConsumer = consumer;
        mProvider = provider;
        Core.runOnGreePlatformThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // This blocking network call stays off the UI thread. The access-token scheme
                    // is the callback the server redirects to, and the returned URL is the page
                    // where the user authorizes the token.
                    final String authorizeUrl = provider.retrieveRequestToken(consumer, Scheme.getAccessTokenScheme());
                    Core.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onSuccess(authorizeUrl);
                        }
                    });
                } catch (OAuthException e) {
                    fail(listener, e);
                }
            }
        });
    }

    @Override
    public void retrieveAccessToken(Context context, String scheme, final OnOAuthResponseListener<Void> listener) {
        final DefaultOAuthConsumer consumer = mConsumer;
        final DefaultOAuthProvider provider = mProvider;
        final String verifier = Uri.parse(scheme).getQueryParameter("oauth_verifier");
        // The callback's oauth_token must equal the token of the consumer kept from the last
        // retrieveRequestToken. A callback from an older request fails here without any network
        // call.
        if (provider == null || !consumer.getToken().equals(Uri.parse(scheme).getQueryParameter("oauth_token"))) {
            fail(listener, new OAuthExpectationFailedException("the callback is not for the current request token"));
            return;
        }
        Core.runOnGreePlatformThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // On success the consumer holds the access token and secret in place of the
                    // request token, and store reads them from it.
                    provider.retrieveAccessToken(consumer, verifier);
                    store(consumer.getToken(), consumer.getTokenSecret(),
                            provider.getResponseParameters().getFirst("user_id"));
                    // The fields are cleared only on success, so a failed exchange leaves the same
                    // request token in place for another try.
                    mConsumer = null;
                    mProvider = null;
                    Core.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onSuccess(null);
                        }
                    });
                } catch (OAuthException e) {
                    fail(listener, e);
                }
            }
        });
    }

    /**
     * Every OAuth failure, including the early mismatch in retrieveAccessToken, reaches the
     * listener through the UI thread.
     */
    private static void fail(final OnOAuthResponseListener<?> listener, final OAuthException e) {
        Core.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listener.onFailure(e);
            }
        });
    }

    @Override
    public void clearRequestTokenParams() {
        // Only target_grade and service_code are cleared; the lite-user flag stays as set.
        mRequestTokenParams.clear();
    }

    @Override
    public void setIsLiteUser(boolean isLiteUser) {
        // Each retrieveRequestToken reads the flag once, so a change affects only later requests.
        mIsLiteUser = isLiteUser;
    }
}
