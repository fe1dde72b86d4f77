/*
 * On the confirming dialog button, calls the owning detail fragment's permanent-delete
 * confirmation, whatever button id arrives.
 */
package app.ui.dialogs;

import android.content.DialogInterface;

class ReviewConfirmListener implements DialogInterface.OnClickListener {
  final ItemDetailFragment owner;

  ReviewConfirmListener(ItemDetailFragment itemDetailFragment) {
    this.owner = itemDetailFragment;
  }

  @Override
  public void onClick(DialogInterface dialog, int id) {
    this.owner.confirmPermanentDelete();
  }
}
