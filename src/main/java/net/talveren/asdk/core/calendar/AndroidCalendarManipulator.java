/*
 * Lists calendars by querying the provider through the application's ContentResolver, inserts
 * events built from EventDetails, and deletes events by their ID. A runtime exception from a query
 * or insert, or a null result from either, is turned into a CalendarManipulatorException.
 */
package net.talveren.asdk.core.calendar;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import net.talveren.asdk.api.calendar.EventDetails;

/**
 * The calendars and events of the device's calendar provider, through CalendarContract.
 */
public class AndroidCalendarManipulator implements CalendarManipulator {

  /**
   * getAllCalendars reads these columns by position 0 to 3, so any change to their order must be
   * matched there.
   */
  private static final String[] CALENDAR_PROJECTION = {
    CalendarContract.Calendars._ID,
    CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
    CalendarContract.Calendars.ACCOUNT_NAME,
    CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL,
  };

  private final Application application;

  public AndroidCalendarManipulator(Application application) {
    this.application = application;
  }

  @Override
  public List<Calendar> getAllCalendars() throws CalendarManipulatorException {
    ContentResolver resolver = application.getContentResolver();
    Cursor cursor;
    try {
      cursor = resolver.query(CalendarContract.Calendars.CONTENT_URI, CALENDAR_PROJECTION,
                              null, null, null);
    } catch (RuntimeException e) {
      throw new CalendarManipulatorException("Cannot read calendars", e);
    }
    if (cursor == null) {
      // The resolver returns null rather than throwing when no provider answers for the URI.
      throw new CalendarManipulatorException("No calendar provider");
    }

    List<Calendar> calendars = new ArrayList<Calendar>();
    try {
      while (cursor.moveToNext()) {
        Calendar calendar = new Calendar();
        calendar.setId(cursor.getLong(0));
        calendar.setDisplayName(cursor.getString(1));
        calendar.setAccountName(cursor.getString(2));
        // Contributor access or more allows adding events.
        calendar.setWritable(cursor.getInt(3) >= CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR);
        calendars.add(calendar);
      }
    } finally {
      // Closed in finally so a failing column read does not leak the cursor.
      cursor.close();
    }
    return calendars;
  }

  @Override
  public Long scheduleEvent(EventDetails details) throws CalendarManipulatorException {
    long start = details.getStartTime();
    // The provider needs a time zone ID for timed events; without one in the details, the device's
    // default zone is used.
    TimeZone zone = details.getTimeZone() != null ? details.getTimeZone() : TimeZone.getDefault();

    ContentValues values = new ContentValues();
    values.put(CalendarContract.Events.CALENDAR_ID, details.getCalendarId());
    values.put(CalendarContract.Events.TITLE, details.getTitle());
    values.put(CalendarContract.Events.DESCRIPTION, details.getDescription());
    values.put(CalendarContract.Events.EVENT_LOCATION, details.getLocation());
    values.put(CalendarContract.Events.DTSTART, start);
    // The duration is in seconds.
    values.put(CalendarContract.Events.DTEND, start + details.getDuration() * 1000L);
    values.put(CalendarContract.Events.EVENT_TIMEZONE, zone.getID());

    Uri uri;
    try {
      uri = application.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, values);
    } catch (RuntimeException e) {
      throw new CalendarManipulatorException("Cannot add event", e);
    }
    if (uri == null) {
      // A null URI means the provider accepted the call but stored no row.
      throw new CalendarManipulatorException("Event not added");
    }
    // The new event's ID is the trailing number of the returned URI.
    return ContentUris.parseId(uri);
  }

  @Override
  public boolean cancelEvent(long eventId) throws CalendarManipulatorException {
    Uri uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId);
    // The count of deleted rows is 0 when no event has that ID, which yields false.
    return application.getContentResolver().delete(uri, null, null) > 0;
  }
}
