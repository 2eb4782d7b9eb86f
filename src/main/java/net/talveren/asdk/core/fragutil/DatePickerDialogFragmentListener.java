package net.talveren.asdk.core.fragutil;

/**
 * Host of a {@link DatePickerDialogFragment}; receives the date the user set.
 */
public interface DatePickerDialogFragmentListener {
    void onDateSet(int year, int monthOfYear, int dayOfMonth);
}
