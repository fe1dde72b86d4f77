/*
 * When run, shows a short "No more results" toast in the given activity; the fragment argument is
 * discarded.
 */
package app.ui.dialogs;

import android.widget.Toast;

// SEARCH NO MORE RESULTS MESSAGE
class NoResultsToast implements Runnable {

	final androidx.fragment.app.FragmentActivity context;

	NoResultsToast(SearchFragment fragment, androidx.fragment.app.FragmentActivity context) {
		this.context = context;
	}

	@Override
	public void run() {
		Toast toast = Toast.makeText(context, "No more results", Toast.LENGTH_SHORT);
		toast.show();
	}
}
