package net.talveren.asdk.api.calendar;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import net.talveren.asdk.core.calendar.AndroidCalendarManipulator;
import net.talveren.asdk.core.calendar.CalendarManipulator;
import net.talveren.asdk.core.calendar.EventManagerActivity;

/**
 * EventManager provides the ability to select calendars, schedule events, and cancel events
 * through a UI flow.
 */
public class EventManager {

    private final static String LOG_TAG = EventManager.class.getSimpleName();

    /**
     * No data was selected with the UI flow. If an application provides a request code when
     * starting a UI flow such as selectCalendar or scheduleEvent this may be returned as the
     * resultCode of their onActivityResult function.
     */
    public final static int RESULT_ERROR = Activity.RESULT_FIRST_USER;

    /**
     * Used to launch the UI flow, and its application context is used for cancelling. Results
     * arrive in this activity's onActivityResult.
     */
    private final Activity activity;

    public EventManager(Activity activity) {
        this.activity = activity;
    }

    /**
     * Starts a UI flow that lets the user select one of their calendars.
     */
    public void selectCalendar() {
        // No request code, so the activity is started without asking for a result and
        // onActivityResult is not called.
        startUiFlow(null, null, null);
    }

    /**
     * Starts a UI flow that lets the user select one of their calendars.
     * 
     * @param request_code
     */
    public void selectCalendar(int request_code) {
        // Boxed so that startUiFlow can tell "no code" (null) apart from any int, including 0.
        startUiFlow(null, null, Integer.valueOf(request_code));
    }

    /**
     * Starts a UI flow that lets the user add an event to their local calendar.
     * 
     * @param app_name
     * @param details
     * @param request_code
     */
    public void scheduleEvent(String app_name, EventDetails details, int request_code) {
        // Check the input to ensure the desired data is available.
        if (app_name == null || app_name.length() == 0) {
            throw new IllegalArgumentException(
                    "scheduleEvent requires a non-null non-empty app_name");
        }
        if (details == null) {
            throw new IllegalArgumentException(
                    "scheduleEvent requires a non-null EventDetails argument");
        }
        // Only title, start time and duration are required. Calendar id, description, location and
        // time zone may be null.
        String title = details.getTitle();
        if (title == null || title.length() == 0) {
            throw new IllegalArgumentException(
                    "scheduleEvent requires a non-null, non-empty EventDetails title");
        }
        Long start_time = details.getStartTime();
        if (start_time == null) {
            throw new IllegalArgumentException(
                    "scheduleEvent requires a non-null EventDetails start time");
        }
        Integer duration = details.getDuration();
        // Zero is rejected as well as negative values, so details built by fromJson without a
        // duration fail here.
        if (duration == null || duration.intValue() <= 0) {
            throw new IllegalArgumentException(
                    "scheduleEvent requires a non-null, positive EventDetails duration");
        }

        // Scheduling always passes a request code, so the result, event id or exception can be
        // read back with the static helpers below.
        startUiFlow(app_name, details, Integer.valueOf(request_code));
    }

    /**
     * Cancels the specified event.
     * 
     * @param event_id
     * @return false if the event could not be canceled.
     */
    public boolean cancelEvent(long event_id) {
        // Built on the application context for each call. Only CalendarManipulatorException is
        // turned into false; other runtime exceptions reach the caller.
        AndroidCalendarManipulator acm = new AndroidCalendarManipulator(activity.getApplication());
        try {
            return acm.cancelEvent(event_id);
        } catch (CalendarManipulator.CalendarManipulatorException e) {
            Log.e(LOG_TAG, "Error canceling event " + event_id, e);
            return false;
        }
    }

    /**
     * Starts the proper activity to support the interface.
     * 
     * @param app_name If set, schedules an event, otherwise selects a calendar
     * @param details The event details
     * @param request_code If set, starts the activity for result using this code. If null, just
     *            starts the activity.
     */
    private void startUiFlow(String app_name, EventDetails details, Integer request_code) {
        Intent intent = EventManagerActivity.makeIntent(activity, app_name, details);
        if (request_code != null) {
            // Android returns a result only for a request code of 0 or more; a negative code
            // behaves like startActivity.
            activity.startActivityForResult(intent, request_code.intValue());
        } else {
            activity.startActivity(intent);
        }
    }

    /**
     * Get the exception from the intent.
     * 
     * @param data
     * @return may be null if there was no exception or if the data's Intent does not include
     *         result data provided by this class.
     */
    public static Exception getExceptionFromIntent(Intent data) {
        Exception result = null;
        // data must not be null, or this throws NullPointerException. A missing extras bundle
        // gives null.
        Bundle extras = data.getExtras();
        if (extras != null) {
            // Assumes the value under this key is an Exception. Any other serializable type there
            // throws ClassCastException.
            result = (Exception) extras.getSerializable(
                    EventManagerActivity.EXTRA_RESULT_EXCEPTION);
        }
        return result;
    }

    /**
     * Extracts the event ID from the intent.
     * 
     * @return 0 if the intent did not contain an event ID, otherwise returns the ID of the event
     *         that was created.
     */
    public static long getEventIdFromIntent(Intent data) {
        long result = 0;
        Bundle extras = data.getExtras();
        if (extras != null) {
            // Bundle.getLong returns 0 for a missing key, so a stored id of 0 cannot be told apart
            // from no id.
            result = extras.getLong(EventManagerActivity.EXTRA_RESULT_EVENT_ID);
        }
        return result;
    }

    /**
     * Extracts the calendar ID from the intent.
     * 
     * @return 0 if the intent did not contain a calendar ID, otherwise returns the selected
     *         calendar's ID.
     */
    public static long getCalendarIdFromIntent(Intent data) {
        long result = 0;
        Bundle extras = data.getExtras();
        if (extras != null) {
            result = extras.getLong(EventManagerActivity.EXTRA_RESULT_CALENDAR_ID);
        }
        return result;
    }

}
