package net.talveren.asdk.core.fragutil;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * A dialog fragment that builds one type of dialog and passes its dismissal and cancellation on to
 * its host activity, if that implements {@link TypedDialogFragmentListener}.
 */
public abstract class TypedDialogFragment<T extends Dialog> extends DialogFragment {

    protected abstract T onCreateTypedDialog();

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return onCreateTypedDialog();
    }

    /**
     * Support-v4 r7 has no dismissAllowingStateLoss. Dismissing the dialog reaches onDismiss, which
     * removes the fragment allowing state loss; without a dialog the removal is committed here.
     */
    public void dismissAllowingStateLoss() {
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.dismiss();
        } else if (getFragmentManager() != null) {
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // A dialog torn down with its activity arrives here once the fragment is detached.
        if (getActivity() instanceof TypedDialogFragmentListener) {
            ((TypedDialogFragmentListener) getActivity()).onTypedDialogFragmentDismiss(this);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (getActivity() instanceof TypedDialogFragmentListener) {
            ((TypedDialogFragmentListener) getActivity()).onTypedDialogFragmentCancel(this);
        }
    }
}
