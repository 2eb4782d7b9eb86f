package net.talveren.asdk.core.calendar;

import net.talveren.asdk.api.calendar.EventDetails;
import net.talveren.asdk.core.util.ObjectSerializerException;

/**
 * Turns EventDetails into the UTF-8 bytes of their JSON form, so they can travel in an intent.
 */
public class EventDetailsByteArraySerializer {

  public byte[] serialize(EventDetails details) throws ObjectSerializerException {
    try {
      return details.toJson().getBytes("UTF-8");
    } catch (Exception e) {
      throw new ObjectSerializerException(e);
    }
  }

  /**
   * Like a checked deserialize, but a failure is thrown as an IllegalArgumentException.
   */
  public EventDetails deserializeUnchecked(byte[] bytes) {
    try {
      return EventDetails.fromByteArray(bytes);
    } catch (Exception e) {
      throw new IllegalArgumentException(new ObjectSerializerException(e));
    }
  }
}
