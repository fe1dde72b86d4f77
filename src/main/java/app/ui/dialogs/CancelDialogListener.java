/*
 * Closes a dialog by cancelling it when its button is clicked; the fragment passed to the
 * constructor is ignored.
 */
package app.ui.dialogs;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;

// Cancels the dialog
class CancelDialogListener implements OnClickListener {

	CancelDialogListener(ItemDetailFragment fragment) {}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.cancel();			
	}
}
