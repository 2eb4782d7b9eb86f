package net.talveren.asdk.core.fragutil;

/**
 * Host of a {@link TimePickerDialogFragment}; receives the time the user set.
 */
public interface TimePickerDialogFragmentListener {
    void onTimeSet(int hourOfDay, int minute);
}
