package app.reaction.load;

import android.database.Cursor;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

import app.db.dao.ReactionEventDao;
import app.model.AnalysisFilter;
import app.model.BaseRecord;
import app.model.Reaction;

import com.mhs.mysymptoms.R;
import com.teldanex.mysymptoms.SessionManager;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Loads every event of the owner's symptom in the analysis period off the main thread and shows
 * them in the owner's list, grouped by day, once done.
 */
public class ReactionLoadTask extends AsyncTask<Void, Void, Void> {
	final OccurrencesFragment owner;

	public ReactionLoadTask(OccurrencesFragment owner) {
		this.owner = owner;
	}

	@Override
	protected void onPostExecute(Void result) {
		((ProgressBar) owner.rootView.findViewById(R.id.progressBar)).setVisibility(View.INVISIBLE);
		// As in LoadOccurrencesTask, a missing adapter leaves the results in owner.occurrences
		if (owner.adapter != null)
			owner.adapter.setItems(owner.occurrences);
	}

	@Override
	protected Void doInBackground(Void... params) {
		BaseRecord user = SessionManager.getInstance().getSession();
		// Config -1 is the general analysis setting; its period limits the query, as in
		// ResultsFragment.
		AnalysisFilter config = owner.occurrenceStore.getOrCreate(-1l, user.id);
		// Arguments must stay in the order of the placeholders: symptom type, user, then start and
		// end when the period is limited.
		ArrayList<String> args = new ArrayList<String>();
		args.add(String.valueOf(owner.symptom.id));
		args.add(String.valueOf(user.id));
		// DISTINCT keeps one uuid per event when an event holds several reactions of this symptom
		// type.
		String sql = "SELECT DISTINCT a.uuid FROM reactionevent a, reaction b WHERE b.reactionevent_id=a._id"
				+ " AND b.reactioneventtype_id=? AND a.deleted=0 AND b.user_id=?";
		// Preset 0 or less means no date limit, as in LoadOccurrencesTask
		if (config.periodPreset > 0) {
			sql += " AND a.datetime>=? AND a.datetime<=?";
			args.add(String.valueOf(owner.dateFormatter.getStartTime(config)));
			args.add(String.valueOf(owner.dateFormatter.getEndTime(config)));
		}
		ReactionEventDao eventStore = new ReactionEventDao(owner.database, SessionManager.createSessionStore());
		ArrayList<Reaction> reactions = new ArrayList<Reaction>();
		Cursor cursor = owner.database.rawQuery(sql, args.toArray(new String[0]));
		while (cursor.moveToNext()) {
			// Each uuid is loaded as a full event through the DAO rather than read from the row.
			reactions.add(eventStore.findByUuid(cursor.getString(0)));
		}
		cursor.close();
		// Sorted by Reaction's natural order before grouping, so each day's group comes out in
		// that order.
		Collections.sort(reactions);
		// Written in the background and read by onPostExecute on the main thread.
		owner.occurrences = owner.groupByDay(reactions);
		return null;
	}
}
