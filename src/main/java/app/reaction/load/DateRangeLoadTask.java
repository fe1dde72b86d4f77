package app.reaction.load;

import android.os.AsyncTask;

import app.db.DatabaseUpgrader;
import app.db.dao.AnalysisConfigDao;
import app.model.AnalysisFilter;

import com.teldanex.mysymptoms.SessionManager;

import java.util.Date;

/**
 * Counts off the main thread the item's events and the symptom's reactions in each day, week or
 * month of the owner's chosen span up to now, then draws the owner's trends chart and lets it
 * load again.
 */
public class DateRangeLoadTask extends AsyncTask<Void, Void, Void> {
	/**
	 * The fragment whose fields this task fills in the background and whose chart it draws once
	 * done.
	 */
	final ResultDetailFragment owner;

	DateRangeLoadTask(ResultDetailFragment owner) {
		this.owner = owner;
	}

	@Override
	protected Void doInBackground(Void... params) {
		Date now = new Date();
		// Both ends are set before counting because the counts below read them; onPostExecute then
		// reads them and the counts on the main thread.
		owner.startDate = owner.dateCalculator.startOfPeriod(now, owner.monthSpan);
		owner.endDate = now;
		// The symptom's own settings choose which reactions count
		AnalysisFilter filter = new AnalysisConfigDao(DatabaseUpgrader.database, SessionManager.createSessionStore())
				.getOrCreate(owner.reaction.id, SessionManager.getInstance().getSession().id);
		// Item counts are bounded by both ends; reaction counts take only the start and span, plus
		// the filter's own threshold.
		owner.itemCounts = owner.dateCalculator.countByPeriod(owner.ingested, owner.monthSpan, owner.startDate, owner.endDate);
		owner.symptomCounts = owner.dateCalculator.countReactionsByPeriod(owner.reaction, owner.startDate, owner.monthSpan,
				filter.intensityThreshold, filter);
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		owner.drawTrendsChart();
		// Set only after drawing, so the chart is complete before another load is let through.
		owner.trendsLoadable = true;
	}
}
