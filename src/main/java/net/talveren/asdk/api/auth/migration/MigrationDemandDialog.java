/*
 * Shows a web popup for the migration setting form, with the user key appended to the form's
 * address. The superclass drives the dialog through the overridden hooks: it gets the web view
 * client built here, reads the opened and closed event codes, and loads the endpoint.
 */
package net.talveren.asdk.api.auth.migration;

import android.content.Context;

import net.talveren.asdk.core.auth.AuthorizeContext;
import net.talveren.asdk.core.ui.WebViewPopupDialog;
import net.talveren.asdk.core.util.Url;

public class MigrationDemandDialog extends WebViewPopupDialog {

    public static final int OPENED = 1;
    public static final int CLOSED = 2;
    /**
     * A static final initializer, so the base address is fixed once when the class loads.
     */
    private static final String ENDPOINT = Url.getMigrationSettingFormUrl();
    private PopupDialogWebViewClient mPopupDialogWebViewClient;

    public MigrationDemandDialog(Context context) {
        super(context);
        mClassType = 107;
    }

    @Override
    protected void createWebViewClient() {
        mPopupDialogWebViewClient = new PopupDialogWebViewClient(getContext()) {
            @Override
            protected void onDialogClose(String callbackUrl) {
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
        // The user key is read again on each call, unlike the fixed base address.
        return AuthorizeContext.appendQueryParameter(ENDPOINT, AuthorizeContext.getUserKey());
    }
}
