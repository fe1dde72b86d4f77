/*
 * Cancel handler for TimePickerFragment that resets the static TimePickerFragment.activeDialog to
 * the hours and minutes the fragment opened with, acting only for the negative button.
 */
package app.camera;

import android.content.DialogInterface;

class TimeCancelListener implements DialogInterface.OnClickListener 
{
   TimeCancelListener( final TimePickerFragment f)
   {
      this.fragment = f;
   }
   
   public void onClick(DialogInterface dialog, int which) 
   {
      if (which == DialogInterface.BUTTON_NEGATIVE) TimePickerFragment.activeDialog.updateTime(fragment.hours, fragment.minutes);
   }
   
   final TimePickerFragment fragment;
}
