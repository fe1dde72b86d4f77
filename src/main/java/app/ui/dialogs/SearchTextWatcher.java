package app.ui.dialogs;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Reruns the search each time the search text changes; the fragment skips the search when the text
 * is the same as the last query.
 */
class SearchTextWatcher implements TextWatcher {
    final SearchFragment fragment;

    SearchTextWatcher(SearchFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Only the settled text matters, so the before and during callbacks stay empty.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Runs on every edit.
        fragment.onSearchTextChanged();
    }
}
