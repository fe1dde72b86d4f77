/*
 * OK-button handler for the duration picker: it reads the picker's hours and minutes, passes them
 * to the fragment's timeSetListener through onTimeSet, then dismisses the dialog. The values are
 * passed as a length of time, not as a clock time.
 */
package app.camera;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TimePicker;

class TimePickerOkListener implements View.OnClickListener {
    final DurationPickerFragment outer;
    final TimePicker picker;
    final AlertDialog dialog;

    TimePickerOkListener(DurationPickerFragment fragment, TimePicker picker, AlertDialog alertDialog) {
        outer = fragment;
        this.picker = picker;
        this.dialog = alertDialog;
    }

    @Override
    public void onClick(View view) {

        int hrs = picker.getCurrentHour();
        int mins = picker.getCurrentMinute();

        // The listener runs before the dismiss, so it sees the values while the dialog is still
        // open.
        outer.timeSetListener.onTimeSet(picker, hrs, mins);
        dialog.dismiss();
    }
}
