/*
 * Row click handler for the analysis settings list. A click on the toggle row flips the intensity
 * flag and saves it, and the rows are then rebuilt.
 */
package app.reaction.load;

import android.view.View;
import android.widget.AdapterView;

class ItemToggleListener implements AdapterView.OnItemClickListener {
	final ConfigureAnalysisFragment fragment;

	ItemToggleListener(ConfigureAnalysisFragment parent) {
		this.fragment = parent;
	}

	@Override
	public void onItemClick(final AdapterView parent, View view, int position, long id) {
		switch (position) {
			case 3:
				// Row 3 is the "Use Outcome Intensity" toggle
				fragment.analysis.useIntensity = !fragment.analysis.useIntensity;

				// Save to database
				fragment.store.saveWithTransaction(fragment.analysis, true);
				break;
		}
		// Rebuilds after every click, including clicks on other rows, so the toggle shows its
		// current ON or OFF state.
		fragment.buildRows();
	}
}
