/*
 * Cancels the dialog whose button was pressed, without using the fragment passed to its
 * constructor.
 */
package app.ui.dialogs;

import android.content.DialogInterface;

class IssueCancelListener implements DialogInterface.OnClickListener {
  IssueCancelListener(SymptomOrganizerFragment symptomOrganizerFragment) {
  }

  @Override
  public void onClick(DialogInterface dialog, int id) {
    dialog.cancel();
  }
}
