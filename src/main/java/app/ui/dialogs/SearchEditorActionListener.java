/*
 * Runs an online search when the keyboard's search action is pressed: it hides the keyboard,
 * resets the fragment's last query to empty and searches the field's current text.
 */
package app.ui.dialogs;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.teldanex.mysymptoms.MySymptomsApplication;

class SearchEditorActionListener implements TextView.OnEditorActionListener {
    final SearchFragment fragment;

    SearchEditorActionListener(SearchFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Any other editor action is left alone here and still returns false.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {

            InputMethodManager imm = (InputMethodManager) fragment.getActivity().getSystemService(
                    MySymptomsApplication.INPUT_METHOD_SERVICE);

            imm.hideSoftInputFromWindow(fragment.searchText.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);

            fragment.lastQuery = "";
            fragment.searchOnline(fragment.searchText.getText().toString());
        }
        return false; // false = don't consume the event
    }
}
