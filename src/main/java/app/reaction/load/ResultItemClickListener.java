/*
 * Reads the tapped row's object from the adapter and checks its type: a TrackedEvent opens an
 * EventFragment in view mode, and a Reaction opens a ReactionEventFragment in view mode, both
 * pushed with animation. Any other object, or null, opens nothing.
 */
package app.reaction.load;

import android.view.View;
import android.widget.AdapterView;

import app.camera.EditMode;
import app.camera.EventFragment;
import app.camera.EventMode;
import app.camera.ReactionEventFragment;
import app.model.Reaction;
import app.model.TrackedEvent;

import com.teldanex.mysymptoms.MySymptomsActivity;

/**
 * Opens the tapped entry of the occurrences list for viewing; the day headers do nothing.
 */
class ResultItemClickListener implements AdapterView.OnItemClickListener {
	final OccurrencesFragment fragment;

	ResultItemClickListener(OccurrencesFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Object selected = parent.getItemAtPosition(position);
		// The activity is cast before the type checks, so it must be a MySymptomsActivity even
		// when the tapped row opens nothing.
		MySymptomsActivity activity = (MySymptomsActivity) fragment.getActivity();
		if (selected instanceof TrackedEvent) {
			activity.pushFragmentAnimated(EventFragment.newInstance((TrackedEvent) selected, null, EventMode.VIEW), true);
		} else if (selected instanceof Reaction) {
			activity.pushFragmentAnimated(ReactionEventFragment.newInstance((Reaction) selected, null, EditMode.VIEW), true);
		}
	}
}
