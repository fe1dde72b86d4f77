/*
 * Cancels the dialog whose button was pressed, leaving the detail fragment passed in untouched.
 */
package app.ui.dialogs;

import android.content.DialogInterface;

class ReviewCancelListener implements DialogInterface.OnClickListener {
  ReviewCancelListener(ItemDetailFragment itemDetailFragment) {
  }

  @Override
  public void onClick(DialogInterface dialog, int id) {
    dialog.cancel();
  }
}
