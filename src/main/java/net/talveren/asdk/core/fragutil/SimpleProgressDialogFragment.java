/*
 * Shows a non-cancelable, indeterminate ProgressDialog whose title and message come from Settings
 * that newInstance copies into the fragment arguments. When no message was given,
 * onCreateTypedDialog substitutes a default please-wait string resource.
 */
package net.talveren.asdk.core.fragutil;

import android.app.ProgressDialog;
import android.os.Bundle;

import net.talveren.asdk.core.RR;

public class SimpleProgressDialogFragment extends TypedDialogFragment<ProgressDialog> {
    // =============================== Constants ===============================
    private static final String MY_NAME = SimpleProgressDialogFragment.class.getSimpleName();
    
    private static final String ARG_TITLE = "title";
    private static final String ARG_MESSAGE = "message";
    
    // =============================== Statics ===============================
    /**
     * Creates a new {@link SimpleProgressDialogFragment}.
     * 
     * @param settings Settings to initialize field values.
     * 
     * @return A <code>SimpleProgressDialogFragment</code> instance
     */
    public static SimpleProgressDialogFragment newInstance(Settings settings) {
        // Only a null settings object is rejected; both title and message may be null.
        if (settings == null) {
            throw new IllegalArgumentException(MY_NAME + " requires a settings object");
        }
        
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, settings.title);
        args.putString(ARG_MESSAGE, settings.message);
        
        SimpleProgressDialogFragment fragment = new SimpleProgressDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }
    
    @Override
    protected ProgressDialog onCreateTypedDialog() {
        // The user cannot dismiss the dialog, so the code that shows it has to dismiss it when the
        // work ends.
        setCancelable(false);
        
        ProgressDialog dialog = new ProgressDialog(getActivity());
        final Bundle args = getArguments();
        dialog.setTitle(args.getString(ARG_TITLE));

        String message = args.getString(ARG_MESSAGE);
        // The fallback is looked up when the dialog is created rather than being stored in the
        // arguments, so it follows the current resources.
        if (message == null) {
            message = getString(RR.string("gree_message_please_wait"));
        }
        dialog.setMessage(message);
        // Indeterminate mode shows no progress amount, so no progress updates are expected.
        dialog.setIndeterminate(true);
        
        return dialog;
    }
    
    /**
     * Settings to construct {@link SimpleProgressDialogFragment}.
     */
    public static class Settings {
        public String title;
        public String message;
    }
}
