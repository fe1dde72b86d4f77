/*
 * Date picker dialog opened on a date passed in the arguments under "date" as epoch milliseconds,
 * with an extra neutral Today button. setArguments must be called before the dialog is built,
 * since onCreateDialog reads the date it stores. The date listener must be a fragment that also
 * implements DatePickerDialog.OnDateSetListener, because it is cast to that type both here and in
 * TodayClickListener.
 */
package app.camera;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class DatePickerFragment extends DialogFragment
{
   public void setDateListener(final Fragment dateListenerIn)
   {
      this.dateListener = dateListenerIn;
   }

   @Override
   public void setArguments(final Bundle args)
   {
      super.setArguments(args);
      
      date = new Date(args.getLong("date"));
   }
   
   @Override
   public Dialog onCreateDialog(final Bundle savedInstanceState)
   {
      final GregorianCalendar cal = (GregorianCalendar) GregorianCalendar.getInstance();
      cal.setTime(date);
      final int year = cal.get(Calendar.YEAR);
      // Calendar.MONTH is zero-based, which is what DatePickerDialog expects, so it is passed
      // through unchanged.
      final int month = cal.get(Calendar.MONTH);
      final int day = cal.get(Calendar.DAY_OF_MONTH);
      final DatePickerDialog datePicker = new DatePickerDialog(getActivity(), (DatePickerDialog.OnDateSetListener) dateListener, year, month, day);

      datePicker.setButton(DialogInterface.BUTTON_NEUTRAL, "Today", new TodayClickListener(this, datePicker));

      return datePicker;
   }

   private Date date;
   Fragment dateListener;
}
