package app.ui.dialogs;

import android.content.DialogInterface;

/**
 * Asks for the final confirmation to delete the symptom with the row id captured when the dialog
 * was built.
 */
class ConfirmDeleteListener implements DialogInterface.OnClickListener {
  final long rowId;
  final SymptomOrganizerFragment owner;

  ConfirmDeleteListener(SymptomOrganizerFragment owner, long rowId) {
    this.owner = owner;
    this.rowId = rowId;
  }

  @Override
  public void onClick(android.content.DialogInterface dialog, int id) {
    owner.confirmDeleteSymptom(rowId);
  }
}
