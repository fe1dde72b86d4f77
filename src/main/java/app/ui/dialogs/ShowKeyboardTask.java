/*
 * Runs on the search field's message queue after being posted; it focuses the field, then asks the
 * input method manager to show the keyboard, skipping this if no manager is returned.
 */
package app.ui.dialogs;

import android.view.inputmethod.InputMethodManager;

class ShowKeyboardTask implements Runnable {
  final ShowKeyboardClickListener owner;

  ShowKeyboardTask(ShowKeyboardClickListener showKeyboardClickListener) {
    this.owner = showKeyboardClickListener;
  }

  @Override
  public void run() {
    InputMethodManager mgr;

    this.owner.owner.searchText.requestFocus();
    mgr = (InputMethodManager) this.owner.owner.getActivity().getSystemService("input_method");
    if (mgr != null) {
      mgr.showSoftInput(this.owner.owner.searchText, 1);
    }
  }
}
