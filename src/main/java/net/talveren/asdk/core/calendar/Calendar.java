package net.talveren.asdk.core.calendar;

import java.io.Serializable;

/**
 * One of the user's calendars, as the calendar provider lists it.
 */
public class Calendar implements Serializable {
  private long id;
  private String displayName;
  private String accountName;
  private boolean writable;

  public long getId() {
    return id;
  }

  public void setId(long id) {
    this.id = id;
  }

  public String getDisplayName() {
    return displayName;
  }

  public void setDisplayName(String displayName) {
    this.displayName = displayName;
  }

  public String getAccountName() {
    return accountName;
  }

  public void setAccountName(String accountName) {
    this.accountName = accountName;
  }

  /** True if events may be added to this calendar. */
  public boolean isWritable() {
    return writable;
  }

  public void setWritable(boolean writable) {
    this.writable = writable;
  }

  @Override
  public String toString() {
    return "{Calendar id=" + id + " displayName=" + displayName + " accountName=" + accountName
        + " writable=" + writable + "}";
  }
}
