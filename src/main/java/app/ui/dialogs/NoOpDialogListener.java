/*
 * A dialog button that does nothing on click; an AlertDialog still dismisses itself after one of
 * its buttons is clicked.
 */
package app.ui.dialogs;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;

// No-op dialog button
class NoOpDialogListener implements OnClickListener {

	NoOpDialogListener(ItemDetailFragment itemDetailFragment) {
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {

	}
}
