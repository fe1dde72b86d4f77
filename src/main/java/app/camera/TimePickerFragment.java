/*
 * Time picker dialog fragment opened on the hours and minutes from its arguments under "hours" and
 * "mins", following the device's 12- or 24-hour setting. The time set listener must be set before
 * the dialog is built. The dialog is stored in the static activeDialog so that TimeCancelListener
 * can reset it to the starting time.
 */
package app.camera;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.DateFormat;

import androidx.fragment.app.DialogFragment;

public class TimePickerFragment extends DialogFragment
{

   @Override
   public void setArguments(Bundle args)
   {
      super.setArguments(args);
      hours = args.getInt("hours");
      minutes = args.getInt("mins");
    }

   @Override
   public Dialog onCreateDialog(Bundle savedInstanceState)
   {
      activeDialog = new TimePickerDialog(getActivity(), timeSetListener, hours, minutes, DateFormat.is24HourFormat(getActivity()));
      final TimeCancelListener cancelListener = new TimeCancelListener( this);
      activeDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", cancelListener);
      return activeDialog;
   }
   
   int hours;
   int minutes;   

   private TimePickerDialog.OnTimeSetListener timeSetListener;

   public void setTimeSetListener(final TimePickerDialog.OnTimeSetListener timeSetListenerIn)
   {
      this.timeSetListener = timeSetListenerIn;
   }

   /**
    * Static, so only one picker is tracked at a time; each onCreateDialog replaces it.
    */
   static TimePickerDialog activeDialog;
}
