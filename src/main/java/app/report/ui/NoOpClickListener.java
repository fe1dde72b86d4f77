/*
 * Dialog button listener that does nothing on click, leaving only the dialog's default dismissal.
 */
package app.report.ui;

import android.content.DialogInterface;

class NoOpClickListener implements DialogInterface.OnClickListener {
	NoOpClickListener(ChangePasswordFragment callback) {
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// NOP!
	}
}
