/*
 * Opens the symptom editor for a tapped organizer row, using the list position as a direct index
 * into the owner's rows.
 */
package app.ui.dialogs;

import android.view.View;
import android.widget.AdapterView;

import com.teldanex.mysymptoms.MySymptomsActivity;
import com.teldanex.mysymptomsbase.rows.EditTextWithDeleteRow;

import app.model.IngestedEntry;

class SymptomItemClickListener implements AdapterView.OnItemClickListener {
  final SymptomOrganizerFragment adapterOwner;

  SymptomItemClickListener(SymptomOrganizerFragment symptomOrganizerFragment) {
    this.adapterOwner = symptomOrganizerFragment;
  }

  @Override
  public void onItemClick(AdapterView parent, View view, int position, long id) {
    IngestedEntry symptom;
    EditTextWithDeleteRow row;

    row = (EditTextWithDeleteRow) adapterOwner.rows.get(position);
    symptom = (IngestedEntry) row.item;
    // This changes the entry held by the row itself; the editor then opens in VIEW mode, so saving
    // updates instead of inserting.
    symptom.revision = 0;
    ((MySymptomsActivity) adapterOwner.getActivity()).pushFragmentAnimated(
        NewSymptomFragment.newInstance(symptom, ItemAccessMode.VIEW, position), true);
  }
}
