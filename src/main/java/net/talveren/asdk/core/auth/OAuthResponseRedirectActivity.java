package net.talveren.asdk.core.auth;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import org.json.JSONArray;

import oauth.signpost.exception.OAuthException;

import net.talveren.asdk.core.Core;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.auth.sso.SingleSignOn;
import net.talveren.asdk.core.util.Scheme;

/**
 * Where the sign-in flow leaves the app and comes back: for start/request?target=browser or
 * greeapp and for sso-require it opens the request token's authorize URL in the browser, the
 * platform's app or an app of the sign-on list (or SetupActivity when the sequence asks for it);
 * the app's callback schemes come back here from them: get-accesstoken finishes the sign-in,
 * with "denied" it fails, and start/request without a target starts over with a new request token.
 */
public class OAuthResponseRedirectActivity extends Activity {
    private static final String TAG = OAuthResponseRedirectActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handle(getIntent());
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handle(intent);
    }

    private void handle(Intent intent) {
        final OAuthNormalDao dao = Injector.getInstance(OAuthNormalDao.class);
        String scheme = intent.getDataString();
        GLog.d(TAG, "scheme: " + scheme);
        if (scheme == null || dao.getListener() == null) {
            return;
        }
        Uri uri = Uri.parse(scheme);
        if (scheme.startsWith(Scheme.getAccessTokenScheme())) {
            if (uri.getQueryParameter("denied") != null) {
                dao.getHandler().sendEmptyMessage(0);
                return;
            }
            dao.getAuthorizer().retrieveAccessToken(this, scheme, new OnOAuthResponseListener<Void>() {
                @Override
                public void onSuccess(Void responseBody) {
                    new AppStart().request();
                    new UserInfoUpdater(dao.getContext()).request();
                    dao.getListener().onSuccess();
                }

                @Override
                public void onFailure(OAuthException e) {
                    OAuthUtil.handleException(e, dao.getContext(), null, null, null);
                    dao.getListener().onError();
                }
            });
        } else if (scheme.startsWith(Scheme.getStartAuthorizationScheme())) {
            String target = uri.getQueryParameter("target");
            if (target == null) {
                dao.getHandler().sendEmptyMessage(1);
            } else if ("greeapp".equals(target)) {
                open(dao, Core.getInstance().getGreeAppPackageName());
            } else {
                open(dao, null);
            }
        } else if (scheme.startsWith(Scheme.getSsoRequireScheme())) {
            open(dao, ssoApp(dao.getAppList()));
        } else {
            GLog.w(TAG, "unknown scheme: " + scheme);
        }
    }

    /** The first app of the sign-on list that is installed, or null. */
    private String ssoApp(JSONArray apps) {
        for (int i = 0; apps != null && i < apps.length(); i++) {
            String pkg = apps.optJSONObject(i) == null ? null : apps.optJSONObject(i).optString("package", null);
            if (SingleSignOn.isAvailableSsoRequest(this, pkg)) {
                return pkg;
            }
        }
        return null;
    }

    /** Opens the authorize URL in that app's package, or the browser when it is null. */
    private void open(OAuthNormalDao dao, String packageName) {
        String url = dao.getAuthorizeUrl();
        if (url == null) {
            dao.getHandler().sendEmptyMessage(0);
        } else if (packageName == null && dao.isRedirectToSetupActivity()) {
            SetupActivity.setup(this, url, dao.getListener());
        } else {
            Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            if (packageName != null) {
                view.setPackage(packageName);
            }
            view.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(view);
        }
    }
}
