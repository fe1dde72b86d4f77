package app.reaction.load;

import android.os.AsyncTask;

/**
 * Counts off the main thread, hour by hour over 48 hours, how long before the symptom the item
 * was taken, and draws the owner's histogram with the counts.
 */
public class ComputeTask extends AsyncTask<Void, Void, Void> {
	/** Minutes in one histogram bar. */
	private static final int INTERVAL_MINUTES = 60;
	/** Minutes the histogram covers: 48 hours. */
	private static final int RANGE_MINUTES = 48 * 60;
	final ResultDetailFragment owner;

	ComputeTask(ResultDetailFragment owner) {
		this.owner = owner;
	}

	@Override
	protected Void doInBackground(Void... params) {
		// Written on the worker thread; onPostExecute runs after this returns, so drawHistogram
		// sees the new counts.
		owner.hourCounts = owner.dateCalculator.countEventsByInterval(owner.ingested, owner.reaction,
				INTERVAL_MINUTES, RANGE_MINUTES);
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		owner.drawHistogram();
	}
}
