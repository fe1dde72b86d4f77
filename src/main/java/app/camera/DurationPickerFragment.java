/*
 * Shows a duration given in minutes as hours and minutes on a 24-hour TimePicker, inside an
 * AlertDialog with custom OK and Cancel buttons. newInstance sets the time set listener, title and
 * duration before the dialog is built. The OK and Cancel handlers receive this fragment and the
 * dialog, and OK also gets the picker. onTimeChanged is registered but does nothing.
 */
package app.camera;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;

import com.mhs.mysymptoms.R;

import java.util.GregorianCalendar;

public class DurationPickerFragment extends DialogFragment implements TimePicker.OnTimeChangedListener
{
   @Override
   public void onTimeChanged(TimePicker view, int hourOfDay, int minute)
   {
   }

   private long duration;

   private String title = "";

   @Override
   public Dialog onCreateDialog(Bundle savedInstanceState)
   {
      final GregorianCalendar calendar = (GregorianCalendar) GregorianCalendar.getInstance();

      // Splits total minutes into parts; for example 135 gives 2 hours and 15 minutes. A negative
      // duration gives negative parts, which are clamped to 0 below.
      int hours = (int) (duration / 60);

      int mins = (int) (duration % 60);

      if (hours < 0) hours = 0;

      if (mins < 0) mins = 0;

      final View content = View.inflate(getActivity(), R.layout.screen_duration_picker, null);
      TimePicker pickerTime = (TimePicker) content.findViewById(R.id.time_picker);
      // The 24-hour view lets the hour field hold 0 to 23 directly, with no AM/PM, which suits a
      // duration.
      pickerTime.setIs24HourView(true);
      pickerTime.setCurrentHour(hours);
      pickerTime.setCurrentMinute(mins);

      pickerTime.setOnTimeChangedListener(this);
      // The dialog is created before the buttons are wired so that both button listeners can hold
      // it and close it.
      final AlertDialog alert = new AlertDialog.Builder(getActivity()).create();
      alert.setTitle(title);
      content.findViewById(R.id.btnOk).setOnClickListener(new TimePickerOkListener(this, pickerTime, alert));
      content.findViewById(R.id.btnCancel).setOnClickListener(new DismissClickListener(this, alert));
      alert.setView(content);
      return alert;
   }

   public static final DurationPickerFragment newInstance(TimePickerDialog.OnTimeSetListener listener, String title, long duration)
   {
      DurationPickerFragment frag = new DurationPickerFragment();
      frag.timeSetListener = listener;
      frag.duration = duration;
      frag.title = title;
      return frag;
   }

   TimePickerDialog.OnTimeSetListener timeSetListener;
}
