/*
 * Neutral Today button for DatePickerFragment's dialog: it reports today's date to the fragment's
 * date listener as if it had been picked, then dismisses the dialog.
 */
package app.camera;

import android.app.DatePickerDialog;
import android.content.DialogInterface;

import java.util.Calendar;
import java.util.GregorianCalendar;

class TodayClickListener implements DialogInterface.OnClickListener
{
   @Override
   public void onClick(DialogInterface dialog, int which)
   {
      // Calendar.MONTH is zero-based, the same numbering onDateSet expects, so it is passed
      // through unchanged.
      final GregorianCalendar calendar = (GregorianCalendar) GregorianCalendar.getInstance();
      ((DatePickerDialog.OnDateSetListener) fragment.dateListener).onDateSet(this.dialog.getDatePicker(), calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
      // The dialog is dismissed only after the listener has received today's date.
      dialog.dismiss();
      return;
   }

   private final DatePickerFragment fragment;

   TodayClickListener(final DatePickerFragment fragIn, final DatePickerDialog dialogIn)
   {
      this.fragment = fragIn;
      this.dialog = dialogIn;
   }
   
   private final DatePickerDialog dialog; 
}
