/*
 * Cancels the Service Unavailable alert when Close is clicked; the dialog object passed in is not
 * kept.
 */
package app.ui.dialogs;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;

// DISMISS SERVICE UNAVAILABLE DIALOG
class DismissDialogListener implements OnClickListener {

	DismissDialogListener(ServiceUnavailableDialog dialog) {
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
	}
}
