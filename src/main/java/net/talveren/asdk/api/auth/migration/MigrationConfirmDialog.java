package net.talveren.asdk.api.auth.migration;

import android.content.Context;
import android.net.Uri;

import net.talveren.asdk.api.GreePlatform;
import net.talveren.asdk.core.Core;
import net.talveren.asdk.core.auth.AuthorizeContext;
import net.talveren.asdk.core.auth.UserInfoUpdater;
import net.talveren.asdk.core.ui.WebViewPopupDialog;
import net.talveren.asdk.core.util.Url;

/**
 * Popup web dialog on the account migration page, where the user confirms moving an account to
 * this install. The page closes the dialog with result=success (the account was moved), error or
 * cancel; after a success the local user is reloaded before the listener hears of it. A dialog
 * cancelled by the user counts as cancel.
 */
public class MigrationConfirmDialog extends WebViewPopupDialog {

    private static final int OPENED = 1;
    private static final int CLOSED = 2;
    private PopupDialogWebViewClient mPopupDialogWebViewClient;
    private MigrateListener mListener;

    public interface MigrateListener {
        void onSuccess();

        void onCancel();

        void onError();
    }

    public MigrationConfirmDialog(Context context) {
        super(context);
        mClassType = 106;
    }

    public void show(MigrateListener listener) {
        mListener = listener;
        show();
    }

    @Override
    protected void createWebViewClient() {
        mPopupDialogWebViewClient = new PopupDialogWebViewClient(getContext()) {
            @Override
            protected void onDialogClose(String callbackUrl) {
                String result = callbackUrl == null ? null : Uri.parse(callbackUrl).getQueryParameter("result");
                if ("success".equals(result)) {
                    Core.runOnGreePlatformThread(new Runnable() {
                        @Override
                        public void run() {
                            GreePlatform.setLocalUser(null);
                            new UserInfoUpdater(mContext).sync(true).request();
                            Core.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mListener.onSuccess();
                                }
                            });
                        }
                    });
                } else if ("error".equals(result)) {
                    mListener.onError();
                } else {
                    mListener.onCancel();
                }
            }
        };
    }

    @Override
    protected PopupDialogWebViewClient getWebViewClient() {
        return mPopupDialogWebViewClient;
    }

    @Override
    protected int getOpenedEvent() {
        return OPENED;
    }

    @Override
    protected int getClosedEvent() {
        return CLOSED;
    }

    @Override
    protected String getEndPoint() {
        return AuthorizeContext.appendQueryParameter(Url.getMigrationUrl(), AuthorizeContext.getUserKey());
    }
}
