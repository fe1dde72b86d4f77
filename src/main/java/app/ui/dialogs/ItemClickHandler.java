package app.ui.dialogs;

import android.view.View;
import android.widget.TextView;

import com.mhs.mysymptoms.R;

// Handler for diary rows
class ItemClickHandler implements View.OnClickListener {
	/**
	 * Receives the clicked row's id and uuid.
	 */
	final SearchFragment fragment;

	ItemClickHandler(SearchFragment topFragment) {
		this.fragment = topFragment;
	}

	@Override
	public void onClick(View v) {

		// Read the id and uuid from the row holding the clicked view
		TextView idView = ((TextView) ((View) v.getParent())
				.findViewById(R.id.id));
		// The cast assumes the row's id text is a String; other CharSequence types would throw
		// here.
		String id = (String) idView.getText();
		TextView uuidView = ((TextView) ((View) v.getParent())
				.findViewById(R.id.uuid));
		String uuid = (String) uuidView.getText();

		// Set before onResultClicked so the fragment sees diary mode while handling the result.
		fragment.isDiaryMode = true;
		fragment.onResultClicked(id, uuid);
	}
}
