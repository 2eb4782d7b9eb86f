package net.talveren.asdk.core.calendar;

import java.util.List;

import net.talveren.asdk.api.calendar.EventDetails;

/**
 * Reads the user's calendars and adds and removes events in them.
 */
public interface CalendarManipulator {

  List<Calendar> getAllCalendars() throws CalendarManipulatorException;

  /**
   * @return the ID of the new event.
   */
  Long scheduleEvent(EventDetails details) throws CalendarManipulatorException;

  /**
   * @return false if there was no such event.
   */
  boolean cancelEvent(long eventId) throws CalendarManipulatorException;

  /**
   * The calendar store could not be read or written.
   */
  public static class CalendarManipulatorException extends Exception {
    private static final long serialVersionUID = 1L;

    public CalendarManipulatorException(String message) {
      super(message);
    }

    public CalendarManipulatorException(String message, Throwable cause) {
      super(message, cause);
    }
  }
}
