/*
 * Cancels the dialog whose button was pressed; the fragment given to the constructor is not
 * stored.
 */
package app.ui.dialogs;

import android.content.DialogInterface;

class DuplicateCancelListener implements DialogInterface.OnClickListener {
  DuplicateCancelListener(SymptomOrganizerFragment symptomOrganizerFragment) {
  }

  @Override
  public void onClick(DialogInterface dialog, int id) {
    dialog.cancel();
  }
}
