/*
 * Background load of the occurrences for one symptom and one item. It finds that symptom's
 * reactions that pass the intensity filter, limited to the configured date range when a preset is
 * set. It then adds the tracked events in the window before each reaction that contain the item.
 * It reads the symptom's settings and the range settings stored under id -1, collects matches in a
 * set, then sorts them and groups them by day into the owner's occurrences. Back on the UI thread
 * it hides the progress bar and passes the list to the adapter if one exists.
 */
package app.reaction.load;

import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

import app.db.dao.AnalysisConfigDao;
import app.db.dao.IngestedEventStore;
import app.db.dao.ReactionEventDao;
import app.model.AnalysisFilter;
import app.model.BaseRecord;
import app.model.IngestedRef;
import app.model.Reaction;
import app.model.TrackedEvent;

import com.mhs.mysymptoms.R;
import com.teldanex.mysymptoms.SessionManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class LoadOccurrencesTask extends AsyncTask<Void, Void, Void> {
	final OccurrencesFragment owner;

	public LoadOccurrencesTask(OccurrencesFragment ownerRef) {
		this.owner = ownerRef;
	}

	@Override
	protected void onPostExecute(final Void success) {
		this.showResults(success);
	}

	protected void showResults(Void result) {
		((ProgressBar) owner.rootView.findViewById(R.id.progressBar))
				.setVisibility(View.INVISIBLE);
		if (owner.adapter!=null)
			owner.adapter.setItems(owner.occurrences);
	}

	@Override
	protected Void doInBackground(Void... params) {
		return loadOccurrences(params);
	}

	protected Void loadOccurrences(Void... params) {
		IngestedRef stores = SessionManager.createSessionStore();
		IngestedEventStore trackerEventStore = new IngestedEventStore(owner.database, stores);
		BaseRecord user = SessionManager.getInstance().getSession();
		AnalysisConfigDao analysisStore = new AnalysisConfigDao(owner.database, stores);
		AnalysisFilter analysis = analysisStore.getOrCreate(owner.symptom.id,
				((BaseRecord) SessionManager.getInstance().getSession()).id);
		AnalysisFilter config = owner.occurrenceStore.getOrCreate(-1l, user.id);
		ReactionEventDao eventStore = new ReactionEventDao(owner.database, stores);
		// greaterThan chooses the comparison: with threshold 5, true keeps b.intensity>=5 and
		// false keeps b.intensity<=5.
		String sql2 = (analysis.greaterThan ? ">=" : "<=");
		String where = "b.reactionevent_id=a._id " + "AND b.reactioneventtype_id=" + owner.symptom.id +
				" AND b.intensity" + sql2 + analysis.intensityThreshold + " AND a.deleted=0 AND b.user_id="
				+ ((BaseRecord) SessionManager.getInstance().getSession()).id;
		// A preset of zero or less adds no date limits, so every matching reaction is checked.
		boolean validTimeRange = config.periodPreset>0;
		if (validTimeRange) {
			where += " AND a.datetime>=" + owner.dateFormatter.getStartTime(config) + " AND a.datetime<=" + owner.dateFormatter.getEndTime(config);
		}
		ArrayList<Reaction> reactions = eventStore.queryEvents("reactionevent a, reaction b", where);
		Set data = new HashSet<>();
		// For each reaction, the window runs from analysisWindow hours before it up to its own
		// time; a 24-hour window reaches back 86,400,000 ms.
		for (Reaction symptom : reactions) {
			// Tracked events within the analysis window before this reaction
			ArrayList<TrackedEvent> trackerEvents = trackerEventStore.queryActiveWhere("datetime>="
					+ ((symptom.date.getTime() - (analysis.analysisWindow * (1000 * 60 * 60))) + " AND datetime<=" + symptom.date.getTime()) + " AND user_id=" +
					((BaseRecord) SessionManager.getInstance().getSession()).id);
			for (TrackedEvent trackerEvent : trackerEvents) {
				if (trackerEvent.containsItem(owner.criteria)) {
					// A reaction is added only when at least one of its events matches; the set
					// drops repeats where windows overlap.
					data.add(trackerEvent);
					data.add(symptom);
				}
			}
		}
		// Sorted and grouped after the loop, so with no counted reaction the list is empty rather
		// than the one shown before.
		ArrayList result = new ArrayList<>(data);
		Collections.sort(result);
		owner.occurrences = owner.groupByDay(result);
		return null;
	}
}
