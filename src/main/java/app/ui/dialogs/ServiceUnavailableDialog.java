package app.ui.dialogs;

import android.app.AlertDialog;

import com.teldanex.mysymptoms.MySymptomsApplication;

/**
 * Shows the given message in a dialog that can only be closed with its Close button.
 */
class ServiceUnavailableDialog implements Runnable {

	final String message;

	ServiceUnavailableDialog(SearchFragment fragment, String message) {
		this.message = message;
	}
	
	@Override
	public void run() {
		// Built from the application context rather than an activity.
		AlertDialog.Builder builder = new AlertDialog.Builder(MySymptomsApplication.getInstance().appContext);
		builder.setTitle("Service Unavailable")
		.setMessage(message)
		.setCancelable(false)
		.setNegativeButton("Close", 
				new DismissDialogListener(this));
		
		AlertDialog alert = builder.create();
		alert.show();
	}
}
