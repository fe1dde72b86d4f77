package app.ui.dialogs;

import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.mhs.mysymptoms.R;

// Handler for list rows outside diary mode
class ItemSelectListener implements AdapterView.OnItemClickListener {
	/**
	 * Receives the clicked row's id and uuid.
	 */
	final SearchFragment fragment;

	ItemSelectListener(SearchFragment topFragment) {
		this.fragment = topFragment;
	}

	@Override
	public void onItemClick(AdapterView l, View v, int position, long id) {
		// Read the id and uuid from the clicked row
		TextView idView = ((TextView) v.findViewById(R.id.id));
		// The casts assume both hidden views hold String text.
		String symptomId = (String) idView.getText();
		TextView uuidView = ((TextView) v.findViewById(R.id.uuid));
		String uuid = (String) uuidView.getText();

		// Cleared before onResultClicked so the fragment handles the result outside diary mode.
		fragment.isDiaryMode = false;
		fragment.onResultClicked(symptomId, uuid);
	}
}
