/*
 * Shows a non-cancelable TimePickerDialog seeded from Settings in the fragment arguments or from
 * the current time, and passes the chosen hour and minute to the hosting activity. The activity
 * must implement TimePickerDialogFragmentListener; onAttach stores it for onTimeSet and otherwise
 * throws IllegalStateException.
 */
package net.talveren.asdk.core.fragutil;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.widget.TimePicker;

import java.util.Calendar;

public class TimePickerDialogFragment extends TypedDialogFragment<TimePickerDialog> implements TimePickerDialog.OnTimeSetListener {
    private static final String MY_NAME = TimePickerDialogFragment.class.getSimpleName();

    private static final String ARG_HOUR_OF_DAY = "hourOfDay";
    private static final String ARG_MINUTE = "minute";
    private static final String ARG_IS_24_HOUR_VIEW = "is24HourView";

    private TimePickerDialogFragmentListener listener;

    /**
     * Get a new instance of {@link TimePickerDialogFragment}.
     * 
     * @return A TimePickerDialogFragment instance.
     */
    public static TimePickerDialogFragment newInstance() {
        // Without settings, the dialog opens on the current time in 12-hour view.
        return newInstance(null);
    }

    /**
     * Get a new instance of {@link TimePickerDialogFragment}.
     * 
     * @param settings
     *            Settings to initialize field values.
     * @return A TimePickerDialogFragment instance.
     */
    public static TimePickerDialogFragment newInstance(Settings settings) {
        TimePickerDialogFragment fragment = new TimePickerDialogFragment();

        // Arguments persist with the fragment; Settings fields left unset arrive as hour 0, minute
        // 0 and 12-hour view.
        if (settings != null) {
            Bundle args = new Bundle();
            args.putInt(ARG_HOUR_OF_DAY, settings.hourOfDay);
            args.putInt(ARG_MINUTE, settings.minute);
            args.putBoolean(ARG_IS_24_HOUR_VIEW, settings.is24HourView);
            fragment.setArguments(args);
        }
        fragment.setCancelable(false);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof TimePickerDialogFragmentListener) {
            listener = (TimePickerDialogFragmentListener) activity;
        } else {
            throw new IllegalStateException(MY_NAME + " can only be attached to activities that implement "
                    + TimePickerDialogFragmentListener.class.getName());
        }
    }

    @Override
    protected TimePickerDialog onCreateTypedDialog() {
        Bundle args = getArguments();
        int hourOfDay, minute;
        boolean is24HourView;
        if (args != null) {
            // hourOfDay is on the 0–23 scale of Calendar.HOUR_OF_DAY whatever is24HourView says;
            // for example, 15 starts at 3 PM even in 12-hour view.
            hourOfDay = args.getInt(ARG_HOUR_OF_DAY);
            minute = args.getInt(ARG_MINUTE);
            is24HourView = args.getBoolean(ARG_IS_24_HOUR_VIEW);
        } else {
            Calendar cal = Calendar.getInstance();
            hourOfDay = cal.get(Calendar.HOUR_OF_DAY);
            minute = cal.get(Calendar.MINUTE);
            // The current-time path never consults the device's 24-hour preference; it is always
            // 12-hour.
            is24HourView = false;
        }
        return new TimePickerDialog(getActivity(), this, hourOfDay, minute, is24HourView);
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // Only hour and minute reach the listener; the TimePicker view is dropped.
        listener.onTimeSet(hourOfDay, minute);
    }

    /**
     * Settings to construct {@link TimePickerDialogFragment}.
     */
    public static class Settings {
        /**
         * Ranges 0–23 regardless of is24HourView.
         */
        public int hourOfDay;
        public int minute;
        public boolean is24HourView;
    }
}
