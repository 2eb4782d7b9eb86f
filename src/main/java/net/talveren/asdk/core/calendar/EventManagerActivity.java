/*
 * Drives choosing a calendar and, optionally, adding an event to it, then returns the outcome
 * through setResult. onCreate restores any saved selection, reads the app name and event details
 * from the launching intent, and falls back to the stored calendar preference. With both a
 * calendar and details it schedules straight away; otherwise it loads the calendars in the
 * background, keeps the writable ones and shows SelectCalendarDialogFragment. Both background
 * loads go through LoadWaitRetainManager, and their loader callbacks post results back to the
 * handle* methods. Each failure shows an alert tagged TAG_ERROR_DIALOG, and dismissing that alert
 * finishes with RESULT_ERROR.
 */
package net.talveren.asdk.core.calendar;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import net.talveren.asdk.api.calendar.EventDetails;
import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.RR;
import net.talveren.asdk.core.fragutil.DefaultProgressDialogFragmentFactory;
import net.talveren.asdk.core.fragutil.LoadWaitRetainManager;
import net.talveren.asdk.core.fragutil.SimpleAlertDialogFragment;
import net.talveren.asdk.core.fragutil.TypedDialogFragmentListener;
import net.talveren.asdk.core.loader.ExecutorServiceLoader;
import net.talveren.asdk.core.loader.ResultOrException;
import net.talveren.asdk.core.storage.LocalStorage;
import net.talveren.asdk.core.util.ObjectSerializerException;

/**
 * An activity to manually determine which calendar to schedule an event in
 * and schedule it.
 *
 * Android Calendar API requires a calendar ID to schedule an event but this is
 * not user friendly.  We use this activity to present the user with a list of
 * available calendars and allow them to select which one to schedule the
 * event in.  We then save their preference and automatically schedule all
 * future events in the same calendar.
 */
public class EventManagerActivity extends FragmentActivity
  implements SelectCalendarDialogFragment.SelectCalendarListener,
             TypedDialogFragmentListener {

  private static final String LOG_TAG = EventManagerActivity.class.getSimpleName();
  /**
   * Prefix for every intent extra and saved-state key, so they cannot clash with keys from other
   * classes in the same Bundle.
   */
  private static final String NAMESPACE = EventManagerActivity.class.getName();
  /**
   * Compile-time constant; every debug-log block below is skipped while it is false.
   */
  private static final boolean LOG_DEBUG = false;

  /**
   * Loader IDs key the two background loads in the LoaderManager; they must differ so a retained
   * calendar load is never returned for a scheduling request.
   */
  private static final int LOADER_ID_GET_CALENDARS = 1;
  private static final int LOADER_ID_SCHEDULE_EVENT = 2;
  /**
   * All three failure dialogs share this tag, and onTypedDialogFragmentDismiss finishes the
   * activity only for dialogs carrying it.
   */
  private static final String TAG_ERROR_DIALOG = "error";
  private static final String TAG_CALENDAR_SELECT_DIALOG = "calendar_select";

  /** Error occurred, no reason passed. */
  public static final int RESULT_ERROR = Activity.RESULT_FIRST_USER;

  /**
   * When true, GetCalendarsLoader returns the two sample calendars from loadDummyCalendars instead
   * of querying the device.
   */
  private static final boolean USE_DUMMY_CALENDARS = false;

  /**
   * Optional.  Allows an application name to be specified for entry into new
   * calendar event name: "[AppName] EventName".
   */
  public static final String EXTRA_APP_NAME
    = NAMESPACE + ".app_name";

  /**
   * Optional.  If EventDetails are provided, EventManagerActivity will
   * schedule the event according to EventDetails on selected calendar
   * automatically after selecting calendar.  If EventDetails are not provided,
   * only user selected calendar is returned.
   */
  public static final String EXTRA_EVENT_DETAILS
    = NAMESPACE + ".event_details";

  /**
   * If RESULT_ERROR, will contain the exception if available.
   */
  public static final String EXTRA_RESULT_EXCEPTION
    = NAMESPACE + ".exception";

  /** If RESULT_OK, will contain scheduled calendar event ID. */
  public static final String EXTRA_RESULT_EVENT_ID
    = NAMESPACE + ".event_id";

  /** If RESULT_OK, will contain user selected calendar. */
  public static final String EXTRA_RESULT_CALENDAR_ID
    = NAMESPACE + ".calendar_id";

  /**
   * Re-read from the intent on every onCreate and not saved in State, because the intent survives
   * recreation; null when the extra is absent.
   */
  private String appName;
  /**
   * Null means selection-only mode, where the chosen calendar ID is returned instead of an event
   * ID.
   */
  private EventDetails eventDetails;
  /**
   * Holds the only values written to and restored from the instance-state Bundle.
   */
  private final State state = new State();
  /**
   * Only writable calendars, set just before selectCalendar passes them to the dialog.
   */
  private List<Calendar> calendars;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    if (LOG_DEBUG) {
      Log.d(LOG_TAG, "onCreate: " + savedInstanceState);
    }

    super.onCreate(savedInstanceState);

    // Restoring first lets a selection made before recreation take priority over the stored
    // preference checked next.
    if (savedInstanceState != null) {
      restoreState(savedInstanceState);
    }

    appName = getIntent().getStringExtra(EXTRA_APP_NAME);
    eventDetails = readEventDetails(getIntent());

    // Storage is consulted only when no selection survived recreation.
    if (state.selectedCalendar == null) loadUserCalendarPreference();

    // With a known calendar and event details the dialog is skipped. For example, a stored ID of 5
    // plus details schedules in calendar 5 at once. Without details the calendars are always
    // loaded and the user is always asked, even when a preference exists.
    if (state.selectedCalendar != null && eventDetails != null) {
      eventDetails.setCalendarId(state.selectedCalendar);
      scheduleEvent();
    } else {
      loadCalendars();
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    if (LOG_DEBUG) {
      Log.d(LOG_TAG, "onSaveInstanceState: " + outState);
    }

    super.onSaveInstanceState(outState);

    // Kept so an error dialog that is dismissed after recreation can still return the exception.
    if (state.lastException != null)
      outState.putSerializable(State.KEY_LAST_EXCEPTION, state.lastException);

    // Written only when set, because putLong needs a value; restoreState then treats a missing key
    // as no selection.
    if (state.selectedCalendar != null)
      outState.putLong(State.KEY_SELECTED_CALENDAR, state.selectedCalendar);
  }

  private void restoreState(Bundle inState) {
    // containsKey checks leave the fields null when nothing was saved, rather than taking
    // getLong's default for a missing key.
    if (inState.containsKey(State.KEY_LAST_EXCEPTION))
      state.lastException = (Exception)inState.getSerializable(State.KEY_LAST_EXCEPTION);

    if (inState.containsKey(State.KEY_SELECTED_CALENDAR))
      state.selectedCalendar = inState.getLong(State.KEY_SELECTED_CALENDAR);
  }

  /**
   * Extracts event details from an extra in given Intent and returns it as an
   * EventDetails object.  If extra is not found, returns null.
   * @param intent intent containing EventDetails as an extra.
   * @return EventDetails or null if not found.
   */
  static EventDetails readEventDetails(Intent intent) {
    EventDetails ed = null;

    Bundle extras = intent.getExtras();

    // Returns null when the intent has no extras or lacks the key; the byte array is the one
    // written by makeIntent.
    if (extras != null && extras.containsKey(EXTRA_EVENT_DETAILS)) {
      EventDetailsByteArraySerializer serial = new EventDetailsByteArraySerializer();
      ed = serial.deserializeUnchecked(extras.getByteArray(EXTRA_EVENT_DETAILS));
    }

    if (LOG_DEBUG) {
      Log.d(LOG_TAG, "readEventDetails: out=" + ed);
    }

    return ed;
  }

  private void loadUserCalendarPreference() {
    if (LOG_DEBUG) {
      Log.d(LOG_TAG, "loadUserCalendarPreference:");
    }

    LocalStorage storage = Injector.getInstance(LocalStorage.class);
    // Long.MIN_VALUE marks "no stored preference"; any other value, including 0, is taken as a
    // calendar ID.
    long calendar_id = storage.getLong("userDefaultCalendarId",
                                        Long.MIN_VALUE);

    if (calendar_id != Long.MIN_VALUE) {
      state.selectedCalendar = calendar_id;
    }
  }

  private void saveUserCalendarPreference() {
    if (LOG_DEBUG) {
      Log.d(LOG_TAG, "saveUserCalendarPreference:");
    }

    LocalStorage storage = Injector.getInstance(LocalStorage.class);
    // Called only from onCalendarSelected, after selectedCalendar is assigned, so the unboxing has
    // a value.
    storage.putLong("userDefaultCalendarId", state.selectedCalendar);
  }

  private void loadCalendars() {
    if (LOG_DEBUG) {
      Log.d(LOG_TAG, "loadCalendars:");
    }

    // A non-null return from load() is handled here at once; otherwise the result arrives later
    // through GetCalendarsLoaderCallbacks.onLoadFinished, which calls the same handler.
    LoadWaitRetainManager<List<Calendar>> lwr
      = new LoadWaitRetainManager<List<Calendar>>(LOADER_ID_GET_CALENDARS,
                                                  this,
                                                  new DefaultProgressDialogFragmentFactory(),
                                                  new GetCalendarsLoaderCallbacks());
    ResultOrException<List<Calendar>, Exception> data = lwr.load();
    if (data != null) handleGetCalendarsLoaderResult(data);
  }

  private void handleGetCalendarsLoaderResult(ResultOrException<List<Calendar>, Exception> result) {
    if (LOG_DEBUG) {
      Log.d(LOG_TAG, "handleGetCalendarsLoaderResult:");
    }

    if (result.hasResult()) {
      handleGetCalendarsLoaderSuccess(result.getResult());
    } else {
      handleGetCalendarsLoaderError(result.getException());
    }
  }

  private void handleGetCalendarsLoaderSuccess(List<Calendar> calendars) {
    // Read-only calendars are dropped. For example, three calendars with one writable leave a
    // one-item dialog.
    ArrayList<Calendar> writables = new ArrayList<Calendar>(calendars.size());

    for (Calendar cal : calendars) {
      if (cal.isWritable()) writables.add(cal);
    }

    // With no writable calendar, an alert is shown instead. lastException is not set on this path,
    // so dismissing it returns RESULT_ERROR without data unless an earlier exception remains
    // stored.
    if (!writables.isEmpty()) {
      this.calendars = writables;
      selectCalendar();
    } else {
      SimpleAlertDialogFragment.Settings settings = new SimpleAlertDialogFragment.Settings();
      settings.title = getString(RR.string("gree_no_calendars_dialog_title"));
      settings.message = getString(RR.string("gree_no_calendars_dialog_message"));
      settings.iconResource = android.R.drawable.ic_dialog_alert;
      SimpleAlertDialogFragment frag = SimpleAlertDialogFragment.newInstance(settings);
      frag.show(getSupportFragmentManager(), TAG_ERROR_DIALOG);
    }
  }

  private void handleGetCalendarsLoaderError(Exception exception) {
    Log.e(LOG_TAG, "Error loading calendars", exception);
    // Stored before the dialog is shown so that onTypedDialogFragmentDismiss can attach it to the
    // result.
    state.lastException = exception;
    SimpleAlertDialogFragment.Settings settings = new SimpleAlertDialogFragment.Settings();
    settings.title = getString(RR.string("gree_get_calendars_error_dialog_title"));
    settings.message = getString(RR.string("gree_get_calendars_error_dialog_message"));
    settings.iconResource = android.R.drawable.ic_dialog_alert;
    SimpleAlertDialogFragment frag = SimpleAlertDialogFragment.newInstance(settings);
    frag.show(getSupportFragmentManager(), TAG_ERROR_DIALOG);
  }

  private void selectCalendar() {
    if (LOG_DEBUG) {
      Log.d(LOG_TAG, "selectCalendar:");
    }

    // The dialog reports back through this activity's SelectCalendarListener methods.
    SelectCalendarDialogFragment frag = SelectCalendarDialogFragment.newInstance(calendars);
    frag.show(getSupportFragmentManager(), TAG_CALENDAR_SELECT_DIALOG);
  }

  @Override
  public void onCalendarSelected(Calendar calendar) {
    if (LOG_DEBUG) {
      Log.d(LOG_TAG, "onCalendarSelected: calendar=" + calendar);
    }

    // Saving the choice means later launches that carry event details skip the dialog via the
    // preference lookup in onCreate.
    state.selectedCalendar = calendar.getId();
    saveUserCalendarPreference();

    // In selection-only mode the chosen ID is returned at once with RESULT_OK.
    if (eventDetails != null) {
      eventDetails.setCalendarId(calendar.getId());
      scheduleEvent();
    } else {
      Intent result = new Intent();
      result.putExtra(EXTRA_RESULT_CALENDAR_ID, state.selectedCalendar);
      setResult(Activity.RESULT_OK, result);
      finish();
    }
  }

  @Override
  public void onCalendarSelectCanceled() {
    if (LOG_DEBUG) {
      Log.d(LOG_TAG, "onCalendarSelectCanceled:");
    }

    // A cancelled selection returns no data and stores no preference.
    setResult(Activity.RESULT_CANCELED);
    finish();
  }

  private void scheduleEvent() {
    if (LOG_DEBUG) {
      Log.d(LOG_TAG, "scheduleEvent: schedule=" + eventDetails);
    }

    // The copy takes the prefix so eventDetails keeps its original title. For example, appName
    // "Foo" and title "Meeting" give "[Foo] Meeting"; without an appName the title stays as it is.
    EventDetails myEventDetails = new EventDetails(eventDetails);
    if (appName != null) myEventDetails.setTitle("[" + appName + "] " + eventDetails.getTitle());

    // Uses its own loader ID, and the callbacks carry the prefixed copy, which the loader later
    // hands to scheduleEvent.
    LoadWaitRetainManager<Long> lwr
        = new LoadWaitRetainManager<Long>(LOADER_ID_SCHEDULE_EVENT,
                                          this,
                                          new DefaultProgressDialogFragmentFactory(),
                                          new ScheduleEventLoaderCallbacks(myEventDetails));
    ResultOrException<Long, Exception> data = lwr.load();
    if (data != null) handleScheduleEventLoaderResult(data);
  }

  private void handleScheduleEventLoaderResult(ResultOrException<Long, Exception> result) {
    if (LOG_DEBUG) {
      Log.d(LOG_TAG, "handleScheduleEventLoaderResult:");
    }

    if (result.hasResult()) {
      handleScheduleEventLoaderSuccess(result.getResult());
    } else {
      handleScheduleEventLoaderError(result.getException());
    }
  }

  /**
   * Success finishes with the new event's ID in EXTRA_RESULT_EVENT_ID.
   */
  private void handleScheduleEventLoaderSuccess(Long event_id) {
    Intent data = new Intent();
    data.putExtra(EXTRA_RESULT_EVENT_ID, event_id);
    setResult(Activity.RESULT_OK, data);
    finish();
  }

  private void handleScheduleEventLoaderError(Exception exception) {
    Log.e(LOG_TAG, "Error scheduling event", exception);
    state.lastException = exception;
    SimpleAlertDialogFragment.Settings settings = new SimpleAlertDialogFragment.Settings();
    settings.title = getString(RR.string("gree_schedule_event_error_dialog_title"));
    settings.message = getString(RR.string("gree_schedule_event_error_dialog_message"));
    settings.iconResource = android.R.drawable.ic_dialog_alert;
    SimpleAlertDialogFragment frag = SimpleAlertDialogFragment.newInstance(settings);
    frag.show(getSupportFragmentManager(), TAG_ERROR_DIALOG);
  }

  @Override
  public void onTypedDialogFragmentDismiss(DialogFragment frag) {
    if (LOG_DEBUG) {
      Log.d(LOG_TAG, "onTypedDialogFragmentDismiss: frag=" + frag);
    }

    String tag = frag.getTag();

    // Dismissals of dialogs with any other tag are ignored here. Without a stored exception the
    // intent stays null, so the caller gets RESULT_ERROR with no data.
    if (TAG_ERROR_DIALOG.equals(tag)) {
      Intent intent = null;

      if (state.lastException != null) {
        intent = new Intent();
        intent.putExtra(EXTRA_RESULT_EXCEPTION, state.lastException);
      }

      setResult(RESULT_ERROR, intent);
      finish();
    }
  }

  @Override
  public void onTypedDialogFragmentCancel(DialogFragment frag) {
  }

  /**
   * Builds an intent with no app name and no details, which starts selection-only mode.
   */
  public static Intent makeIntent(Context context) {
    return makeIntent(context, null, null);
  }

  /**
   * Creates intent to initialize this activity.
   * @param context context used to create intent.
   * @param app_name application name prepended to events.
   * @param details event to be scheduled.
   * @return pre-initialized intent for EventManagerActivity.
   */
  public static Intent makeIntent(Context context, String app_name, EventDetails details) {
    Intent intent = new Intent(context, EventManagerActivity.class);

    if (app_name != null) intent.putExtra(EXTRA_APP_NAME, app_name);

    // If serialization fails, the error is logged and the extra is left out, so the activity runs
    // in selection-only mode.
    if (details != null) {
      EventDetailsByteArraySerializer serial = new EventDetailsByteArraySerializer();

      try {
        byte[] serialized = serial.serialize(details);
        intent.putExtra(EXTRA_EVENT_DETAILS, serialized);
      } catch (ObjectSerializerException ignore) {
        Log.e(LOG_TAG, "Unexpected exception while serializing EventDetails", ignore);
      }
    }

    return intent;
  }

  /**
   * Runs the calendar query off the main thread. A CalendarManipulatorException is wrapped into
   * the result rather than thrown, so it reaches handleGetCalendarsLoaderError; other exceptions
   * are not caught here.
   */
  private static class GetCalendarsLoader extends ExecutorServiceLoader<List<Calendar>> {

    public GetCalendarsLoader(Context context) {
      super(context);
    }

    @Override
    protected ResultOrException<List<Calendar>, Exception> loadInBackground() {
      if (LOG_DEBUG) {
        Log.d(LOG_TAG, "GetCalendarsLoader: loadInBackground");
      }

      ResultOrException<List<Calendar>, Exception> result = null;

      try {
        List<Calendar> calendars;

        if (USE_DUMMY_CALENDARS) {
          calendars = loadDummyCalendars();
        } else {
          CalendarManipulator cm
              = new AndroidCalendarManipulator((Application) getContext().getApplicationContext());
          calendars = cm.getAllCalendars();
        }

        result = new ResultOrException<List<Calendar>, Exception>(calendars);
      } catch (CalendarManipulator.CalendarManipulatorException cme) {
        result = new ResultOrException<List<Calendar>, Exception>(cme);
      }

      return result;
    }

    /**
     * Sample data used only while USE_DUMMY_CALENDARS is true.
     */
    private List<Calendar> loadDummyCalendars() {
      if (LOG_DEBUG) {
        Log.d(LOG_TAG, "loadDummyCalendars:");
      }

      ArrayList<Calendar> cals = new ArrayList<Calendar>();

      Calendar cal = new Calendar();
      cal.setDisplayName("Calendar 1");
      cal.setAccountName("user1@mail.example");
      cals.add(cal);

      Calendar cal1 = new Calendar();
      cal1.setDisplayName("Calendar 2");
      cal1.setAccountName("user2@mail.example");
      cals.add(cal1);

      return cals;
    }
  }

  /**
   * Non-static so that its callbacks can reach the activity's handler methods.
   */
  private class GetCalendarsLoaderCallbacks
    implements LoaderManager.LoaderCallbacks<ResultOrException<List<Calendar>, Exception>> {

    @Override
    public Loader<ResultOrException<List<Calendar>, Exception>> onCreateLoader(int id, Bundle args) {
      if (LOG_DEBUG) {
        Log.d(LOG_TAG, "GetCalendarsLoaderCallbacks: onCreateLoader=" + id);
      }

      return new GetCalendarsLoader(EventManagerActivity.this);
    }

    @Override
    public void onLoadFinished(Loader<ResultOrException<List<Calendar>, Exception>> loader,
                               final ResultOrException<List<Calendar>, Exception> data) {
      if (LOG_DEBUG) {
        Log.d(LOG_TAG, "GetCalendarsLoaderCallbacks: onLoadFinished: loader=" + loader);
      }

      // Posting defers handling until after onLoadFinished returns, because the handlers show
      // dialog fragments and the support library does not allow fragment transactions inside
      // onLoadFinished.
      new Handler().post(new Runnable() {
          @Override
          public void run() { handleGetCalendarsLoaderResult(data); }
        });
    }

    @Override
    public void onLoaderReset(Loader<ResultOrException<List<Calendar>, Exception>> loader) {
      if (LOG_DEBUG) {
        Log.d(LOG_TAG, "GetCalendarsLoaderCallbacks: onLoaderReset=" + loader);
      }
    }
  }

  /**
   * Adds the event in the background and, as in GetCalendarsLoader, turns a
   * CalendarManipulatorException into an error result.
   */
  private static class ScheduleEventLoader extends ExecutorServiceLoader<Long> {
    /**
     * The copy with the app-name prefix that scheduleEvent created, not the activity's
     * eventDetails field.
     */
    private final EventDetails details;

    public ScheduleEventLoader(Context context, EventDetails details) {
      super(context);
      this.details = details;
    }

    @Override
    protected ResultOrException<Long, Exception> loadInBackground() {
      if (LOG_DEBUG) {
        Log.d(LOG_TAG, "ScheduleEventLoader: loadInBackground");
      }

      ResultOrException<Long, Exception> result = null;

      try {
        CalendarManipulator cm
          = new AndroidCalendarManipulator((Application) getContext().getApplicationContext());
        Long event_id = cm.scheduleEvent(details);
        result = new ResultOrException<Long, Exception>(event_id);
      } catch (CalendarManipulator.CalendarManipulatorException cme) {
        result = new ResultOrException<Long, Exception>(cme);
      }

      return result;
    }
  }

  private class ScheduleEventLoaderCallbacks
    implements LoaderManager.LoaderCallbacks<ResultOrException<Long, Exception>> {

    /**
     * Passed into each ScheduleEventLoader created by onCreateLoader.
     */
    private final EventDetails details;

    public ScheduleEventLoaderCallbacks(EventDetails details) {
      this.details = details;
    }

    @Override
    public Loader<ResultOrException<Long, Exception>> onCreateLoader(int id, Bundle args) {
      if (LOG_DEBUG) {
        Log.d(LOG_TAG, "ScheduleEventLoaderCallbacks: onCreateLoader=" + id);
      }

      return new ScheduleEventLoader(EventManagerActivity.this, details);
    }

    @Override
    public void onLoadFinished(Loader<ResultOrException<Long, Exception>> loader,
                               final ResultOrException<Long, Exception> data) {
      // Posted for the same reason as in GetCalendarsLoaderCallbacks, since the error handler
      // shows a dialog.
      new Handler().post(new Runnable() {
          @Override
          public void run() { handleScheduleEventLoaderResult(data); }
        });
    }

    @Override
    public void onLoaderReset(Loader<ResultOrException<Long, Exception>> loader) { }
  }

  /**
   * Null fields mean no selection or no error yet; both are written to and read from the
   * instance-state Bundle under the keys below.
   */
  private static class State {
    public static final String KEY_SELECTED_CALENDAR
      = NAMESPACE + ".selectedCalendar";
    public static final String KEY_LAST_EXCEPTION = NAMESPACE + ".lastException";
    public Long selectedCalendar;
    public Exception lastException;
  }
}
