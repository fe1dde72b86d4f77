/*
 * Opens the screen for a tapped organizer row. A category row pushes a search screen for that
 * category, and the Symptoms row pushes the symptom organizer.
 */
package app.ui.dialogs;

import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;

import app.model.OrderedItem;

import com.teldanex.mysymptoms.MySymptomsActivity;
import com.teldanex.mysymptomsbase.rows.IconTextRow;

// ITEM CLICK HANDLER
class OrganizerItemClickListener implements OnItemClickListener {

	final OrganizerFragment owner;

	OrganizerItemClickListener(OrganizerFragment organizerFragment) {
		this.owner = organizerFragment;
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		MySymptomsActivity activity = (MySymptomsActivity)owner.getActivity();
		
		// Categories
		if(position <= owner.categories.size()) {
			IconTextRow row = (IconTextRow)owner.categoryRows.get(position);
			activity.pushFragmentAnimated(
					SearchFragment.newInstance(null, (OrderedItem)owner.categories.get(Integer.parseInt(row.id)), null, null), 
					true);
		}
		else if(position == (owner.categories.size() + 2)) {
			// Open the Organize Symptoms screen
			activity.pushFragmentAnimated(
					new SymptomOrganizerFragment(), 
					true);
		}
	}
}
