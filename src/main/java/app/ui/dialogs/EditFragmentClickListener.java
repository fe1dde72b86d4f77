package app.ui.dialogs;

import android.view.View;

/**
 * Opens the add-new-item flow on the search fragment for a new recipe.
 */
class EditFragmentClickListener implements View.OnClickListener {
    final SearchFragment fragment;

    EditFragmentClickListener(SearchFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.createNewItem(true);
    }
}
