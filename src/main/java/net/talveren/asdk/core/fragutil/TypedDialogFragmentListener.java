/*
 * Two callbacks, one for dismissal and one for cancellation, each receiving the affected
 * DialogFragment.
 */
package net.talveren.asdk.core.fragutil;

import android.support.v4.app.DialogFragment;

public interface TypedDialogFragmentListener {
    void onTypedDialogFragmentDismiss(DialogFragment dialog);
    void onTypedDialogFragmentCancel(DialogFragment dialog);
}
