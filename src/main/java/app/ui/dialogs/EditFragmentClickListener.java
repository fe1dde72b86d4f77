package app.ui.dialogs;

import android.view.View;

/**
 * Opens the add-new-item flow on the search fragment, passing false to addNewItem.
 */
class EditFragmentClickListener implements View.OnClickListener {
    final SearchFragment fragment;

    EditFragmentClickListener(SearchFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.addNewItem(false);
    }
}
