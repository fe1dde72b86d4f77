/*
 * Hides the help view while keeping its space, then posts a task that focuses the search field and
 * opens the keyboard.
 */
package app.ui.dialogs;

import android.view.View;

class ShowKeyboardClickListener implements View.OnClickListener {
  final SearchFragment owner;

  ShowKeyboardClickListener(SearchFragment searchFragment) {
    this.owner = searchFragment;
  }

  @Override
  public void onClick(View view) {
    this.owner.helpView.setVisibility(View.INVISIBLE);
    this.owner.searchText.post(new ShowKeyboardTask(this));
  }
}
