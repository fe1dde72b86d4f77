package app.ui.dialogs;

import android.content.DialogInterface;

/**
 * Deletes the symptom with the captured row id, once the final confirmation is given.
 */
class ConfirmActionListener implements  DialogInterface.OnClickListener {
  final long rowId;
  final SymptomOrganizerFragment owner;

  ConfirmActionListener(SymptomOrganizerFragment owner, long rowId) {
    this.owner = owner;
    this.rowId = rowId;
  }

  @Override
  public void onClick(android.content.DialogInterface dialog, int id) {
    owner.deleteSymptom(rowId);
  }
}
