/*
 * Shows a non-cancelable AlertDialog with a title, a required message, a single dismiss button and
 * an icon, all taken from Settings that newInstance validates and copies into the fragment
 * arguments. onCreateTypedDialog rebuilds the dialog from those arguments each time and fills in
 * the platform OK label when no button label was given.
 */
package net.talveren.asdk.core.fragutil;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

public class SimpleAlertDialogFragment extends TypedDialogFragment<AlertDialog> {
    // =============================== Constants ===============================
    private static final String MY_NAME = SimpleAlertDialogFragment.class.getSimpleName();

    private static final String ARG_TITLE = "title";
    private static final String ARG_MESSAGE = "message";
    private static final String ARG_DISMISS_BUTTON_LABEL = "dismiss_button_label";
    private static final String ARG_ICON_RESOURCE = "icon_resource";

    // =============================== Statics ===============================
    /**
     * Creates a new {@link SimpleAlertDialogFragment}.
     * 
     * @param settings
     *            Settings to initialize field values.
     * 
     * @return A <code>SimpleAlertDialogFragment</code> instance
     */
    public static SimpleAlertDialogFragment newInstance(Settings settings) {
        // Rejects a null settings object and a null or empty message with
        // IllegalArgumentException; title and dismiss label may be null.
        if (settings == null) {
            throw new IllegalArgumentException(MY_NAME + " requires a settings object");
        } else if (settings.message == null || settings.message.length() == 0) {
            throw new IllegalArgumentException(MY_NAME + " requires a non-null, non-empty message");
        }

        Bundle args = new Bundle();
        args.putString(ARG_TITLE, settings.title);
        args.putString(ARG_MESSAGE, settings.message);
        args.putString(ARG_DISMISS_BUTTON_LABEL, settings.dismissButtonLabel);
        // The icon default is resolved here rather than when the dialog is built, so the argument
        // Bundle always holds a concrete resource id.
        args.putInt(ARG_ICON_RESOURCE, settings.iconResource != null ? settings.iconResource : android.R.drawable.ic_dialog_alert);

        SimpleAlertDialogFragment fragment = new SimpleAlertDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected AlertDialog onCreateTypedDialog() {
        // Set while building the dialog so that back presses and outside touches do not close it;
        // only the button does.
        setCancelable(false);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        Bundle args = getArguments();
        builder.setTitle(args.getString(ARG_TITLE));
        builder.setMessage(args.getString(ARG_MESSAGE));

        String dismiss = args.getString(ARG_DISMISS_BUTTON_LABEL);
        // A null label falls back to the platform OK string from the current resources.
        dismiss = dismiss != null ? dismiss : getString(android.R.string.ok);
        // No result is reported anywhere; pressing the button has the same effect as any other
        // dismissal.
        builder.setPositiveButton(dismiss, new NullOnClickListener());

        builder.setIcon(args.getInt(ARG_ICON_RESOURCE));

        return builder.create();
    }

    private static class NullOnClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Intentionally empty; the button only dismisses the dialog
        }
    }

    /**
     * Settings to construct {@link SimpleAlertDialogFragment}.
     */
    public static class Settings {
        public String title;
        public String message;
        public String dismissButtonLabel;

        /**
         * A resource id pointing to a drawable to use as the dialog icon.
         * Defaults to {@link android.R.drawable#ic_dialog_alert} if left
         * <code>null</code>.
         */
        public Integer iconResource;
    }
}
