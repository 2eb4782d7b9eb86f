/*
 * Drives EventManager the way an app would. The Host activity asks for a flow, launch builds the
 * started EventManagerActivity from the host's pending intent, and settle idles the main looper
 * until that activity shows a real alert or finishes. A finished flow's result is handed back to
 * the host, where onActivityResult records it for the asserts. Most tests register the
 * CalendarProvider stub and fill it with addCalendar first, so the order matters: provider,
 * calendars, request, launch, then dialog clicks. The last test checks that the date and time
 * picker fragments report to a listening host.
 */
package net.talveren.asdk.api.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.support.v4.app.FragmentActivity;
import android.widget.ListAdapter;

import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import net.talveren.asdk.R;
import net.talveren.asdk.api.GreePlatform;
import net.talveren.asdk.core.calendar.Calendar;
import net.talveren.asdk.core.calendar.CalendarManipulator;
import net.talveren.asdk.core.calendar.EventManagerActivity;
import net.talveren.asdk.core.fragutil.DatePickerDialogFragment;
import net.talveren.asdk.core.fragutil.DatePickerDialogFragmentListener;
import net.talveren.asdk.core.fragutil.TimePickerDialogFragment;
import net.talveren.asdk.core.fragutil.TimePickerDialogFragmentListener;
import net.talveren.asdk.stub.CalendarProvider;

/** Calendar events and the dialog fragments, driven from a small app's own activity. */
@RunWith(RobolectricTestRunner.class)
public class EventManagerTest {
    /** The app's activity: it starts the flows and hears their results and the pickers. */
    public static class Host extends FragmentActivity
            implements DatePickerDialogFragmentListener, TimePickerDialogFragmentListener {
        /**
         * requestCode stays -1 until a result arrives; resultCode and data hold only the latest
         * result.
         */
        int requestCode = -1, resultCode;
        Intent data;
        String picked;

        /**
         * Called through receiveResult in settle, so it sees each finished flow's request code,
         * result code and intent.
         */
        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            this.requestCode = requestCode;
            this.resultCode = resultCode;
            this.data = data;
        }

        /**
         * monthOfYear is recorded exactly as the picker passes it; the test sets 1 and expects
         * "2024-1-29".
         */
        public void onDateSet(int year, int monthOfYear, int dayOfMonth) {
            picked = year + "-" + monthOfYear + "-" + dayOfMonth;
        }

        /**
         * Minutes are not zero-padded, so 21 and 45 give "21:45".
         */
        public void onTimeSet(int hourOfDay, int minute) {
            picked = hourOfDay + ":" + minute;
        }
    }

    private Host host;
    private ContentResolver resolver;
    /**
     * The controller of the flow being driven. Each launch replaces it, and the rotation test
     * replaces it again when it rebuilds from saved state.
     */
    private ActivityController<EventManagerActivity> flow;

    /**
     * No options and no server are given, since the calendar flows here need none. Each test gets
     * a fresh host activity and its resolver.
     */
    @Before
    public void setUp() {
        GreePlatform.initialize(RuntimeEnvironment.getApplication(), R.xml.gree_platform_configuration, null);
        host = Robolectric.buildActivity(Host.class).setup().get();
        resolver = host.getContentResolver();
    }

    private long addCalendar(String name, int accessLevel) {
        ContentValues values = new ContentValues();
        values.put(Calendars.CALENDAR_DISPLAY_NAME, name);
        values.put(Calendars.ACCOUNT_NAME, name.toLowerCase() + "@mail.example");
        values.put(Calendars.CALENDAR_ACCESS_LEVEL, accessLevel);
        return ContentUris.parseId(resolver.insert(Calendars.CONTENT_URI, values));
    }

    /**
     * Polls at most 500 times, idling the main looper and sleeping 10 ms between checks (about
     * five seconds). It then asserts the condition, so a timeout fails the test.
     */
    private static void until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Launches what the host started and waits until it shows a dialog or finishes. */
    private void launch() throws InterruptedException {
        // Clears the dialogs of earlier flows, so the latest dialog seen later belongs to this
        // one.
        ShadowDialog.reset();
        // 99 matches no Activity result code, so a flow that never reports leaves 99 and fails the
        // asserts instead of passing on a stale value.
        host.resultCode = 99;
        host.data = null;
        // Only peeks, leaving the intent queued. settle later takes it with
        // getNextStartedActivityForResult to pair the result with its request code.
        Intent intent = shadowOf(host).peekNextStartedActivityForResult().intent;
        // setup takes the flow through create, start and resume.
        flow = Robolectric.buildActivity(EventManagerActivity.class, intent).setup();
        settle();
    }

    private void settle() throws InterruptedException {
        // ProgressDialog is itself an AlertDialog, so it is excluded by name. A loading spinner is
        // not a stopping point; only a shown alert or picker, or a finishing activity, is.
        until(() -> flow.get().isFinishing() || (ShadowDialog.getLatestDialog() instanceof AlertDialog
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) && ShadowDialog.getLatestDialog().isShowing()));
        // A finishing flow's result code and intent go to the host as if the framework delivered
        // them; a flow stopped at a dialog delivers nothing yet.
        if (flow.get().isFinishing()) {
            ShadowActivity flowShadow = shadowOf(flow.get());
            shadowOf(host).receiveResult(shadowOf(host).getNextStartedActivityForResult().intent,
                    flowShadow.getResultCode(), flowShadow.getResultIntent());
        }
    }

    private AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Names offered by the picker, or null when the dialog shown is not the picker. */
    private String offered() {
        // The picker's alert has a list with an adapter; the error alert has none, and then
        // offered returns null.
        ListAdapter adapter = dialog().getListView() == null ? null : dialog().getListView().getAdapter();
        if (adapter == null) return null;
        StringBuilder names = new StringBuilder();
        // Items are Calendar objects in adapter order, so pick(i) chooses the i-th name in this
        // string, for example index 1 of "Home Team" is Team.
        for (int i = 0; i < adapter.getCount(); i++) names.append(((Calendar) adapter.getItem(i)).getDisplayName()).append(' ');
        return names.toString().trim();
    }

    private void pick(int which) throws InterruptedException {
        shadowOf(dialog()).clickOnItem(which);
        settle();
    }

    /**
     * The extra idle runs what the click posted before settle looks for the next state.
     */
    private void pressOk() throws InterruptedException {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        settle();
    }

    /**
     * start is in milliseconds and duration in seconds: start 1700000000000 with duration 5400 is
     * stored with DTEND 1700005400000. The zone is fixed so the stored EVENT_TIMEZONE can be
     * asserted.
     */
    private static EventDetails details(String title, Long start, Integer duration) {
        EventDetails details = new EventDetails();
        details.setTitle(title);
        details.setStartTime(start);
        details.setDuration(duration);
        details.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
        return details;
    }

    /**
     * Owner and contributor calendars are offered and the read-only one is not, so Holidays is
     * missing from the list.
     */
    @Test
    public void selectCalendarOffersWritableCalendarsAndRemembersThePick() throws Exception {
        Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
        addCalendar("Home", Calendars.CAL_ACCESS_OWNER);
        addCalendar("Holidays", Calendars.CAL_ACCESS_READ);
        long team = addCalendar("Team", Calendars.CAL_ACCESS_CONTRIBUTOR);

        // Request code 7 comes back unchanged in host.requestCode.
        new EventManager(host).selectCalendar(7);
        launch();
        assertEquals("Home Team", offered());
        pick(1);
        assertEquals(7, host.requestCode);
        assertEquals(Activity.RESULT_OK, host.resultCode);
        // The chosen calendar's id travels back in the result intent.
        assertEquals(team, EventManager.getCalendarIdFromIntent(host.data));

        // Remembered: an event is now scheduled without the picker.
        new EventManager(host).scheduleEvent("Quiz", details("Finals", 1000L, 60), 8);
        // Here launch is expected to settle on the finish with no picker shown, and the event
        // lands in Team, the calendar picked above.
        launch();
        assertEquals(Activity.RESULT_OK, host.resultCode);
        // The new event's id from the result intent locates its row, and the row's CALENDAR_ID is
        // checked.
        Cursor event = resolver.query(ContentUris.withAppendedId(Events.CONTENT_URI,
                EventManager.getEventIdFromIntent(host.data)), new String[] {Events.CALENDAR_ID}, null, null, null);
        assertTrue(event.moveToFirst());
        assertEquals(team, event.getLong(0));
    }

    /**
     * With only a read-only calendar the flow shows an error alert instead of the picker; OK then
     * ends in RESULT_ERROR with no intent.
     */
    @Test
    public void selectCalendarWithNoWritableCalendarIsAnErrorAndBackingOutCancels() throws Exception {
        Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
        addCalendar("Holidays", Calendars.CAL_ACCESS_READ);
        new EventManager(host).selectCalendar(1);
        launch();
        assertNull(offered());
        pressOk();
        assertEquals(EventManager.RESULT_ERROR, host.resultCode);
        assertNull(host.data);

        addCalendar("Home", Calendars.CAL_ACCESS_OWNER);
        new EventManager(host).selectCalendar(2);
        launch();
        // Backing out of the picker dialog ends the flow with RESULT_CANCELED.
        dialog().onBackPressed();
        settle();
        assertEquals(Activity.RESULT_CANCELED, host.resultCode);
    }

    @Test
    public void scheduleEventAddsThePrefixedEventAndRejectsMissingFields() throws Exception {
        Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
        long home = addCalendar("Home", Calendars.CAL_ACCESS_OWNER);
        // The application name is put in brackets before the title: "Quiz" and "Finals" become
        // "[Quiz] Finals".
        new EventManager(host).scheduleEvent("Quiz", details("Finals", 1700000000000L, 5400), 3);
        launch();
        // Home is the only writable calendar, so index 0 picks it.
        pick(0);
        assertEquals(Activity.RESULT_OK, host.resultCode);
        long id = EventManager.getEventIdFromIntent(host.data);
        Cursor event = resolver.query(ContentUris.withAppendedId(Events.CONTENT_URI, id), new String[] {
                Events.CALENDAR_ID, Events.TITLE, Events.DTSTART, Events.DTEND, Events.EVENT_TIMEZONE}, null, null, null);
        assertTrue(event.moveToFirst());
        assertEquals(home, event.getLong(0));
        assertEquals("[Quiz] Finals", event.getString(1));
        assertEquals(1700000000000L, event.getLong(2));
        // DTEND is DTSTART plus the duration in seconds times 1000: 1700000000000 + 5400 × 1000.
        assertEquals(1700005400000L, event.getLong(3));
        assertEquals("Asia/Tokyo", event.getString(4));
        // The application name is optional: without it the title has no prefix.
        host.startActivityForResult(EventManagerActivity.makeIntent(host, null, details("Finals", 1000L, 60)), 9);
        // The test expects this flow to finish without a picker; otherwise host.data would not
        // carry an event id.
        launch();
        Cursor plain = resolver.query(ContentUris.withAppendedId(Events.CONTENT_URI, EventManager.getEventIdFromIntent(host.data)),
                new String[] {Events.TITLE}, null, null, null);
        assertTrue(plain.moveToFirst());
        assertEquals("Finals", plain.getString(0));

        EventManager manager = new EventManager(host);
        // A missing title, a missing start and a zero duration are each expected to throw at
        // scheduleEvent, before any activity is started.
        EventDetails[] bad = {details(null, 1L, 60), details("T", null, 60), details("T", 1L, 0)};
        for (EventDetails details : bad) {
            try {
                manager.scheduleEvent("Quiz", details, 4);
                fail(details.toString());
            } catch (IllegalArgumentException expected) {
            }
        }
        try {
            // An empty application name is refused, though null is accepted through makeIntent
            // above.
            manager.scheduleEvent("", details("T", 1L, 60), 4);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void aProviderFailureEndsInTheErrorAlertAndResultError() throws Exception {
        Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
        long home = addCalendar("Home", Calendars.CAL_ACCESS_OWNER);
        new EventManager(host).selectCalendar(5);
        launch();
        // Picking Home remembers it for the next scheduleEvent.
        pick(0);
        // The remembered calendar is gone, so the provider refuses the event.
        resolver.delete(ContentUris.withAppendedId(Calendars.CONTENT_URI, home), null, null);
        new EventManager(host).scheduleEvent("Quiz", details("Finals", 1000L, 60), 6);
        launch();
        // A null here shows the error alert is on screen, not the picker.
        assertNull(offered());
        pressOk();
        assertEquals(EventManager.RESULT_ERROR, host.resultCode);
        // The exception that ended the flow comes back in the result intent.
        assertTrue(EventManager.getExceptionFromIntent(host.data) instanceof CalendarManipulator.CalendarManipulatorException);
    }

    @Test
    public void aLoadErrorEndsInTheErrorAlertAndResultError() throws Exception {
        // No calendar provider on this device.
        new EventManager(host).selectCalendar(5);
        launch();
        pressOk();
        assertEquals(EventManager.RESULT_ERROR, host.resultCode);
        assertTrue(EventManager.getExceptionFromIntent(host.data) instanceof CalendarManipulator.CalendarManipulatorException);
    }

    @Test
    public void rotationKeepsTheLoadedCalendars() throws Exception {
        Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
        long home = addCalendar("Home", Calendars.CAL_ACCESS_OWNER);
        new EventManager(host).selectCalendar(5);
        launch();
        // Added after the list loaded, so a reload would also offer Work.
        addCalendar("Work", Calendars.CAL_ACCESS_OWNER);
        // Recreation keeps the loaded list: only Home is offered afterwards.
        flow.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Home", offered());
        // The process is killed in the background: a new activity is built from the saved state.
        Bundle saved = new Bundle();
        // Saves state the way the framework does before the process is killed in the background.
        flow.pause().saveInstanceState(saved).stop();
        Parcel parcel = Parcel.obtain();
        // Writing the bundle to a parcel and reading it back makes the saved calendars go through
        // marshalling instead of staying as live objects in memory.
        saved.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // The new activity is built from the same intent and restored from the unparcelled bundle.
        flow = Robolectric.buildActivity(EventManagerActivity.class, flow.getIntent()).setup(Bundle.CREATOR.createFromParcel(parcel));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Home", offered());
        pick(0);
        // The pick made after restoring still returns Home's id.
        assertEquals(home, EventManager.getCalendarIdFromIntent(host.data));
    }

    @Test
    public void cancelEventIsTrueOnlyForAnEventThatExists() throws Exception {
        Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
        ContentValues values = new ContentValues();
        values.put(Events.CALENDAR_ID, addCalendar("Home", Calendars.CAL_ACCESS_OWNER));
        values.put(Events.DTSTART, 1000L);
        values.put(Events.EVENT_TIMEZONE, "UTC");
        Uri event = resolver.insert(Events.CONTENT_URI, values);
        EventManager manager = new EventManager(host);
        // The first cancel deletes the event and returns true; the second finds nothing and
        // returns false.
        assertTrue(manager.cancelEvent(ContentUris.parseId(event)));
        assertFalse(manager.cancelEvent(ContentUris.parseId(event)));
    }

    @Test
    public void pickersReportToTheirHostAndRefuseOtherActivities() throws Exception {
        DatePickerDialogFragment.Settings date = new DatePickerDialogFragment.Settings();
        date.year = 2024;
        date.monthOfYear = 1;
        date.dayOfMonth = 29;
        // The host implements both picker listeners, so each fragment can report to it.
        DatePickerDialogFragment.newInstance(date).show(host.getSupportFragmentManager(), "date");
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2024-1-29", host.picked);

        TimePickerDialogFragment.Settings time = new TimePickerDialogFragment.Settings();
        time.hourOfDay = 21;
        time.minute = 45;
        TimePickerDialogFragment.newInstance(time).show(host.getSupportFragmentManager(), "time");
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("21:45", host.picked);

        // This activity implements neither listener.
        FragmentActivity plain = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        try {
            TimePickerDialogFragment.newInstance().show(plain.getSupportFragmentManager(), "time");
            // The exception is expected while the pending show transaction runs, the step that
            // attaches the fragment, and not from show itself.
            plain.getSupportFragmentManager().executePendingTransactions();
            fail();
        } catch (IllegalStateException expected) {
        }
        try {
            DatePickerDialogFragment.newInstance().show(plain.getSupportFragmentManager(), "date");
            plain.getSupportFragmentManager().executePendingTransactions();
            fail();
        } catch (IllegalStateException expected) {
        }
    }
}
