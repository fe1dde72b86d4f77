/*
 * When run, shows a short "Sorry - something went wrong!" toast in the stored activity; the
 * fragment passed in is never kept.
 */
package app.ui.dialogs;

import android.widget.Toast;

// ERROR MESSAGE SOMETHING WENT WRONG
class SomethingWrongToastAlt implements Runnable {

	final androidx.fragment.app.FragmentActivity context;

	SomethingWrongToastAlt(SearchFragment fragment, androidx.fragment.app.FragmentActivity context) {
		this.context = context;
	}

	@Override
	public void run() {
		Toast toast = Toast.makeText(context, "Sorry - something went wrong!", Toast.LENGTH_SHORT);
		toast.show();
	}
}
