package app.ui.dialogs;

import android.view.View;

/**
 * Asks the fragment to add a new item, passing true.
 */
class ShowListClickListener implements View.OnClickListener {
	final SymptomEditFragment fragment;

	ShowListClickListener(SymptomEditFragment topFragment) {
		this.fragment = topFragment;
	}

	@Override
	public void onClick(View v) {
		fragment.addNewItem(true);
	}
}
