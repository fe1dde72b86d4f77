/*
 * Resets the search screen: clears the online-search flag and the query text, then calls the
 * owner's text-change handling directly.
 */
package app.ui.dialogs;

import android.view.View;

class ClearSearchClickListener implements View.OnClickListener {
  final SearchFragment owner;

  ClearSearchClickListener(SearchFragment searchFragment) {
    this.owner = searchFragment;
  }

  @Override
  public void onClick(View view) {
    this.owner.onlineSearchDone = false;
    this.owner.searchText.getText().clear();
    this.owner.searchText.setText("");
    this.owner.onSearchTextChanged();
  }
}
