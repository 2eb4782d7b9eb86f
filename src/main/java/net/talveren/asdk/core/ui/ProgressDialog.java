package net.talveren.asdk.core.ui;

import android.content.Context;

/**
 * The platform's wait indicator: a spinning progress dialog, set up by init before show.
 */
public class ProgressDialog extends android.app.ProgressDialog {

    public ProgressDialog(Context context) {
        super(context);
    }

    /**
     * @param title shown above the spinner; null for none
     * @param message shown beside the spinner; null for none
     * @param cancelable whether the back key closes it
     */
    public void init(CharSequence title, CharSequence message, boolean cancelable) {
        setProgressStyle(STYLE_SPINNER);
        setIndeterminate(true);
        if (title != null) {
            setTitle(title);
        }
        if (message != null) {
            setMessage(message);
        }
        setCancelable(cancelable);
    }
}
