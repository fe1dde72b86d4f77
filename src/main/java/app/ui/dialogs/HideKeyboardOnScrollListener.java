/*
 * Hides the soft keyboard whenever the fragment's list changes scroll state, so it goes away as
 * soon as scrolling starts.
 */
package app.ui.dialogs;

import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;

import com.teldanex.mysymptoms.MySymptomsApplication;

class HideKeyboardOnScrollListener implements AbsListView.OnScrollListener {
    final SearchFragment fragment;

    HideKeyboardOnScrollListener(SearchFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Uses the application's input service and the list view's window token, so it does not
        // need the fragment's activity.
        InputMethodManager imm = (InputMethodManager) MySymptomsApplication.getInstance().getSystemService(MySymptomsApplication.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(fragment.listView.getWindowToken(), 0);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
    }
}
