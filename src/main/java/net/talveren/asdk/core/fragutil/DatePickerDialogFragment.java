/*
 * Shows a non-cancelable DatePickerDialog seeded either from Settings stored in the fragment
 * arguments or from the current date, and reports the picked date to the hosting activity.
 * onAttach must capture the activity as DatePickerDialogFragmentListener before onDateSet can
 * forward to it. Attaching to an activity without that interface throws IllegalStateException.
 */
package net.talveren.asdk.core.fragutil;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.os.Bundle;
import android.widget.DatePicker;

import java.util.Calendar;

public class DatePickerDialogFragment extends TypedDialogFragment<DatePickerDialog> implements DatePickerDialog.OnDateSetListener {
    private static final String MY_NAME = DatePickerDialogFragment.class.getSimpleName();

    private static final String ARG_YEAR = "year";
    private static final String ARG_MONTH_OF_YEAR = "monthOfYear";
    private static final String ARG_DAY_OF_MONTH = "dayOfMonth";

    private DatePickerDialogFragmentListener listener;

    /**
     * Get a new instance of {@link DatePickerDialogFragment}.
     * 
     * @return A DatePickerDialogFragment instance.
     */
    public static DatePickerDialogFragment newInstance() {
        // With no settings, no arguments are set, so the dialog opens on the date current when it
        // is created.
        return newInstance(null);
    }

    /**
     * Get a new instance of {@link DatePickerDialogFragment}.
     * 
     * @param settings
     *            Settings to initialize field values.
     * @return A DatePickerDialogFragment instance.
     */
    public static DatePickerDialogFragment newInstance(Settings settings) {
        DatePickerDialogFragment fragment = new DatePickerDialogFragment();

        // The values live in the argument Bundle rather than in fields, so they survive fragment
        // recreation; Settings fields left unset arrive as 0.
        if (settings != null) {
            Bundle args = new Bundle();
            args.putInt(ARG_YEAR, settings.year);
            args.putInt(ARG_MONTH_OF_YEAR, settings.monthOfYear);
            args.putInt(ARG_DAY_OF_MONTH, settings.dayOfMonth);
            fragment.setArguments(args);
        }
        fragment.setCancelable(false);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof DatePickerDialogFragmentListener) {
            listener = (DatePickerDialogFragmentListener) activity;
        } else {
            throw new IllegalStateException(MY_NAME + " can only be attached to activities that implement "
                    + DatePickerDialogFragmentListener.class.getName());
        }
    }

    @Override
    protected DatePickerDialog onCreateTypedDialog() {
        Bundle args = getArguments();
        int year, monthOfYear, dayOfMonth;
        // Calendar.MONTH is zero-based, and a stored monthOfYear is passed through unchanged, so
        // settings must use the same scale: December is 11, not 12.
        if (args != null) {
            year = args.getInt(ARG_YEAR);
            monthOfYear = args.getInt(ARG_MONTH_OF_YEAR);
            dayOfMonth = args.getInt(ARG_DAY_OF_MONTH);
        } else {
            Calendar cal = Calendar.getInstance();
            year = cal.get(Calendar.YEAR);
            monthOfYear = cal.get(Calendar.MONTH);
            dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
        }
        return new DatePickerDialog(getActivity(), this, year, monthOfYear, dayOfMonth);
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // listener was set in onAttach; the DatePicker view itself is not forwarded.
        listener.onDateSet(year, monthOfYear, dayOfMonth);
    }

    /**
     * Settings to construct {@link DatePickerDialogFragment}.
     */
    public static class Settings {
        public int year;
        /**
         * Zero-based like Calendar.MONTH, with January being 0.
         */
        public int monthOfYear;
        public int dayOfMonth;
    }
}
