package app.ui.dialogs;

import android.view.View;

/**
 * Asks the fragment to add a new item that is not a recipe.
 */
class ShowListClickListener implements View.OnClickListener {
	final SearchFragment fragment;

	ShowListClickListener(SearchFragment topFragment) {
		this.fragment = topFragment;
	}

	@Override
	public void onClick(View v) {
		fragment.createNewItem(false);
	}
}
