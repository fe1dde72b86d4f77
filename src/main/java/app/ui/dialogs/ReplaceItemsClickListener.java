/*
 * Runs the owning fragment's replace step on click, merging each selected duplicate into the kept
 * item.
 */
package app.ui.dialogs;

import android.view.View;

class ReplaceItemsClickListener implements View.OnClickListener {
  final DuplicateItemsFragment owner;

  ReplaceItemsClickListener(DuplicateItemsFragment duplicateItemsFragment) {
    this.owner = duplicateItemsFragment;
  }

  @Override
  public void onClick(View view) {
    this.owner.replaceDuplicates();
  }
}
