/*
 * Dialog button handler that pops the current screen through the activity, which also hides the
 * keyboard, and then cancels the dialog.
 */
package app.reaction.load;

import android.content.DialogInterface;

import com.teldanex.mysymptoms.MySymptomsActivity;

class DismissDialogClickListener implements android.content.DialogInterface.OnClickListener {
	final MySymptomsActivity activity;

	DismissDialogClickListener(PurchaseFragment fragment, MySymptomsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.hideKeyboardAndPop();
		dialog.cancel();
	}
}
