/*
 * Shows a 24-hour TimePickerDialog for choosing a duration, seeded from the "hours" and "mins"
 * arguments. setArguments and setTimeSetListener must both run before onCreateDialog, because that
 * method reads the fields and fixes the listener when it builds the picker.
 */
package app.camera;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.app.TimePickerDialog.OnTimeSetListener;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

public class DurationDialog extends DialogFragment 
{
	private OnTimeSetListener timeSetListener;
	/**
	 * Holds the most recently built picker and is shared by all instances.
	 */
	static android.app.TimePickerDialog dialog;
	int hours;
	int minutes;
	
	@Override
	public void setArguments(Bundle args) {
		super.setArguments(args);
		hours=args.getInt("hours");
		minutes=args.getInt("mins");
	}
	
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        dialog = new android.app.TimePickerDialog(getActivity(), timeSetListener, hours, minutes, true);
        
        dialog.setTitle("Duration");
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new ResetDateListener(this));
        
        return dialog;
    }
	
	
	public void setTimeSetListener(OnTimeSetListener listener)
	{
		timeSetListener = listener;
	}
}
