package app.ui.dialogs;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

// Shows the soft keyboard for the search field
class ShowKeyboardRunnable2 implements Runnable {

	final SearchFragment fragment ;

	ShowKeyboardRunnable2(SearchFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void run() {
		
		// Needs the fragment to be attached; getActivity() supplies the context for the system service.
		InputMethodManager imm = (InputMethodManager)fragment.getActivity().getSystemService(
			      Context.INPUT_METHOD_SERVICE);

		// A flag of 0 requests the keyboard without forcing it to open.
		imm.showSoftInput(fragment.searchText, 0);
	}
	
}
