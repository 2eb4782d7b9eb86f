package net.talveren.asdk.core.calendar;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.talveren.asdk.core.RR;

/**
 * Dialog fragment that presents a list of calendars to the user to select one
 * for saving a new calendar event.
 */
public class SelectCalendarDialogFragment extends DialogFragment
  implements DialogInterface.OnClickListener {

  private static final String MY_NAME = SelectCalendarDialogFragment.class.getSimpleName();
  private static final String ARG_CALENDARS = "calendars";

  private SelectCalendarListener listener;
  private List<Calendar> calendars;

  /**
   * Creates a new instance of SelectCalendarDialogFragment.
   * @param calendars list of calendars to choose from.
   * @return the new dialog fragment instance.
   */
  public static SelectCalendarDialogFragment newInstance(List<Calendar> calendars) {
    SelectCalendarDialogFragment frag = new SelectCalendarDialogFragment();
    // Retaining the instance keeps the calendars field across configuration changes; the
    // arguments keep the list for a fragment recreated after the process was killed. onAttach
    // re-binds the listener to the new activity.
    frag.setRetainInstance(true);
    frag.calendars = calendars;
    Bundle args = new Bundle();
    args.putSerializable(ARG_CALENDARS, new ArrayList<Calendar>(calendars));
    frag.setArguments(args);
    return frag;
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);

    // This fails at attach time rather than at the first click or cancel.
    if (!(activity instanceof SelectCalendarListener))
      throw new IllegalStateException(MY_NAME + " can only be attached to activities that implement " + SelectCalendarListener.class.getName());

    this.listener = (SelectCalendarListener)activity;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    if (calendars == null) calendars = (List<Calendar>)getArguments().getSerializable(ARG_CALENDARS);
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setTitle(getString(RR.string("gree_select_calendar_dialog_title")));
    builder.setAdapter(new CalendarListAdapter(), this);
    return builder.create();
  }

  @Override
  public void onCancel(DialogInterface dialog) {
    // This covers back and outside-touch cancels only. Picking an item arrives through onClick
    // instead.
    listener.onCalendarSelectCanceled();
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    // The adapter lists calendars in the order of this field, so which is an index into it.
    Calendar calendar = calendars.get(which);
    listener.onCalendarSelected(calendar);
  }

  public interface SelectCalendarListener {
    void onCalendarSelected(Calendar calendar);
    void onCalendarSelectCanceled();
  }

  private class CalendarListAdapter extends BaseAdapter {
    @Override
    public int getCount() {
      return calendars.size();
    }

    @Override
    public Object getItem(int position) {
      return calendars.get(position);
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      Calendar calendar = (Calendar)getItem(position);
      ViewGroup row = null;

      // Recycled rows are assumed to come from the same layout, with both text views present.
      if (convertView != null) {
        row = (ViewGroup)convertView;
      } else {
        Activity activity = getActivity();
        row = (ViewGroup)activity.getLayoutInflater().inflate(RR.layout("gree_calendar_select_row"), null);
      }

      ((TextView)row.findViewById(RR.id("tv_calendar_name"))).setText(calendar.getDisplayName());
      ((TextView)row.findViewById(RR.id("tv_account_name"))).setText(calendar.getAccountName());

      return row;
    }
  }
}
