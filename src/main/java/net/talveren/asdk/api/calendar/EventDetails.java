package net.talveren.asdk.api.calendar;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Used to retrieve information about and provide information for creating events via the
 * {@link EventManager}. The following fields must be provided before scheduling an event with the
 * EventManager: title, start time, duration.
 */
public class EventDetails {
    private static final String ED_KEY_CALENDAR_ID = "calendarId";
    private static final String ED_KEY_TITLE = "title";
    private static final String ED_KEY_DESCRIPTION = "description";
    private static final String ED_KEY_LOCATION = "location";
    private static final String ED_KEY_START_TIME = "startTime";
    private static final String ED_KEY_DURATION = "duration";
    private static final String ED_KEY_TIME_ZONE = "timeZone";

    private static final String TAG = "EventDetails";

    private Long mCalendarId;
    private String mTitle;
    private String mDescription;
    private String mLocation;
    private Long mStartTime;
    private Integer mDuration;
    private TimeZone mTimeZone;

    public EventDetails() {
    }

    /**
     * Shallow copy. Strings and boxed numbers are immutable, but the TimeZone instance is shared
     * with src. A null src throws NullPointerException.
     */
    public EventDetails(EventDetails src) {
        mCalendarId = src.mCalendarId;
        mTitle = src.mTitle;
        mDescription = src.mDescription;
        mLocation = src.mLocation;
        mStartTime = src.mStartTime;
        mDuration = src.mDuration;
        mTimeZone = src.mTimeZone;
    }

    /**
     * Get the ID of the calendar that this event belongs to.
     * 
     * @return may be null
     */
    public Long getCalendarId() {
        return mCalendarId;
    }

    /**
     * Set the ID of the calendar that this event should belong to.
     * 
     * @param calendarId
     */
    public void setCalendarId(Long calendarId) {
        mCalendarId = calendarId;
    }

    /**
     * Get the title of the event.
     * 
     * @return may be null
     */
    public String getTitle() {
        return mTitle;
    }

    /**
     * Sets the title of the event.
     * 
     * @param title The new title for the event.
     */
    public void setTitle(String title) {
        mTitle = title;
    }

    /**
     * Get the description of the event.
     * 
     * @return may be null
     */
    public String getDescription() {
        return mDescription;
    }

    /**
     * Set the description of the event.
     * 
     * @param description
     */
    public void setDescription(String description) {
        mDescription = description;
    }

    /**
     * Get the location of the event.
     * 
     * @return may be null
     */
    public String getLocation() {
        return mLocation;
    }

    /**
     * Set the location of the event.
     * 
     * @param location
     */
    public void setLocation(String location) {
        mLocation = location;
    }

    /**
     * Get the start time of the event.
     * 
     * @return may be null
     */
    public Long getStartTime() {
        return mStartTime;
    }

    /**
     * Set the start time of event.
     * 
     * @param startTimeMsec
     */
    public void setStartTime(Long startTimeMsec) {
        mStartTime = startTimeMsec;
    }

    /**
     * Get the duration of the event.
     * 
     * @return may be null
     */
    public Integer getDuration() {
        return mDuration;
    }

    /**
     * Set the duration of the event.
     * 
     * @param durationSec
     */
    public void setDuration(Integer durationSec) {
        mDuration = durationSec;
    }

    /**
     * Get the time zone of the event.
     * 
     * @return may be null
     */
    public TimeZone getTimeZone() {
        return mTimeZone;
    }

    /**
     * Set the time zone of the event.
     * 
     * @param timeZone
     */
    public void setTimeZone(TimeZone timeZone) {
        mTimeZone = timeZone;
    }

    /**
     * Prints every field, including nulls.
     */
    @Override
    public String toString() {
        return String.format("{%s calendarId=%s title=%s description=%s location=%s startTime=%s duration=%s timeZone=%s}",
                getClass().getSimpleName(), mCalendarId, mTitle, mDescription, mLocation,
                mStartTime, mDuration, mTimeZone);
    }

    /**
     * Serialize this to a JSON string
     * 
     * @return The JSON representation of this instance.
     */
    public String toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // With org.json, putting a null value removes the key, so unset fields are left out of the
        // output rather than written as JSON null.
        json.put(ED_KEY_CALENDAR_ID, mCalendarId);
        json.put(ED_KEY_TITLE, mTitle);
        json.put(ED_KEY_DESCRIPTION, mDescription);
        json.put(ED_KEY_LOCATION, mLocation);
        json.put(ED_KEY_START_TIME, mStartTime);
        json.put(ED_KEY_DURATION, mDuration);
        // store the zone ID so that fromJson can restore it
        json.put(ED_KEY_TIME_ZONE, mTimeZone != null ? mTimeZone.getID() : null);
        return json.toString();
    }

    /**
     * Factory method for initializing the class.
     * 
     * @param json Should be in the following format: { "calendarId": long, "title": string,
     *            "description": string, "location": string, "startTime": long, "duration": int,
     *            "timeZone": string }
     * @return EventDetails object initialized with the values in the json string
     * @throws JSONException When JSON parsing fails or json param is null
     */
    public static EventDetails fromJson(String json) throws JSONException {
        EventDetails result = new EventDetails();
        if (json == null) {
            throw new JSONException("parameter is null.");
        }
        JSONObject response = new JSONObject(json);
        // Missing numeric keys stay null, as toJson leaves unset fields out, so a round trip keeps
        // them "not set".
        result.mCalendarId = response.isNull(ED_KEY_CALENDAR_ID) ? null : response.optLong(ED_KEY_CALENDAR_ID);
        // Missing text keys keep the null fallback, so the getters still report "not set" for
        // them.
        result.mTitle = response.optString(ED_KEY_TITLE, null);
        result.mDescription = response.optString(ED_KEY_DESCRIPTION, null);
        result.mLocation = response.optString(ED_KEY_LOCATION, null);
        result.mStartTime = response.isNull(ED_KEY_START_TIME) ? null : response.optLong(ED_KEY_START_TIME);
        result.mDuration = response.isNull(ED_KEY_DURATION) ? null : response.optInt(ED_KEY_DURATION);
        // Without a fallback, optString returns "" for a missing key, hence the emptiness check.
        // No zone leaves mTimeZone null.
        String timeZoneId = response.optString(ED_KEY_TIME_ZONE);
        if (!TextUtils.isEmpty(timeZoneId)) {
            // An unrecognised ID does not fail. TimeZone.getTimeZone returns GMT for it.
            result.mTimeZone = TimeZone.getTimeZone(timeZoneId);
        }
        return result;
    }

    /**
     * Factory method for initializing from a byte array
     * 
     * @param json String stored as a byte array in UTF-8 encoding
     * @return EventDetails object initialized with the values in the json string
     * @throws JSONException When JSON parsing fails
     * @throws UnsupportedEncodingException When UTF-8 encoding not supported by platform
     * @throws NullPointerException When json param is null
     */
    public static EventDetails fromByteArray(byte[] json)
            throws UnsupportedEncodingException, JSONException {
        return EventDetails.fromJson(new String(json, "UTF-8"));
    }
}
