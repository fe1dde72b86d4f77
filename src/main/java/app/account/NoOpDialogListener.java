/*
 * Dialog button listener that does nothing; the dialog still closes on its own when the button is
 * pressed.
 */
package app.account;

import android.content.DialogInterface;

class NoOpDialogListener implements DialogInterface.OnClickListener {
	NoOpDialogListener(LoginFragment loginFragment) {
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int i) {
	}
}
