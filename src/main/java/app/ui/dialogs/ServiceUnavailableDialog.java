/*
 * When run, shows a Service Unavailable alert with the given message and a Close button; the
 * fragment is used only to supply the activity.
 */
package app.ui.dialogs;

import android.app.AlertDialog;

class ServiceUnavailableDialog implements Runnable {

	final String message;
	final SearchFragment fragment;

	ServiceUnavailableDialog(SearchFragment fragment, String message) {
		this.message = message;
		this.fragment = fragment;
	}
	
	@Override
	public void run() {
		// Built from the fragment's activity so the dialog has a window.
		AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
		// Not cancelable, so back presses and outside touches leave it open; only Close dismisses
		// it.
		builder.setTitle("Service Unavailable")
		.setMessage(message)
		.setCancelable(false)
		.setNegativeButton("Close", 
				new DismissDialogListener(this));
		
		AlertDialog alert = builder.create();
		alert.show();
	}
}
