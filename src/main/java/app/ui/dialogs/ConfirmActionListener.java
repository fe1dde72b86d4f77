package app.ui.dialogs;

import android.content.DialogInterface;

/**
 * Deactivates the symptom with the captured row id.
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
    owner.doDeactivateSymptom(rowId);
  }
}
