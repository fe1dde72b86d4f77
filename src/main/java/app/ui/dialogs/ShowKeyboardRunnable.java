/*
 * Posted work that shows the soft keyboard for the fragment's name field; the fragment must still
 * be attached when it runs, since the activity is read then.
 */
package app.ui.dialogs;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

class ShowKeyboardRunnable implements Runnable {
    final NewSymptomFragment fragment;

    ShowKeyboardRunnable(NewSymptomFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        InputMethodManager imm = (InputMethodManager) fragment.getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(fragment.nameEdit, 0);
    }
}
