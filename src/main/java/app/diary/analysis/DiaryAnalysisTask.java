package app.diary.analysis;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import app.db.DatabaseUpgrader;
import app.db.dao.AnalysisConfigDao;
import app.db.dao.FlattenedDao;
import app.db.dao.ScoreDao;
import app.model.AnalysisFilter;
import app.model.IngestedEntry;
import app.model.IngestedRef;
import app.model.ReactionStat;
import app.reaction.load.BooleanListener;

import com.teldanex.mysymptoms.SessionManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Runs the analysis of the signed-in user's diary off the main thread. For each symptom that has
 * reactions in the analysis period (as ReactionScoreRepository counts them) and each item eaten in
 * the period, it scores how often and how soon the symptom follows the item, replaces the user's
 * rows of the scores table, and stores each item's number of events in the period. A progress
 * dialog with a Cancel button shows while it runs, when there is an activity to show it in; a
 * cancelled run writes nothing. The listener hears true when the analysis finished and false when
 * it was cancelled.
 *
 * The rules:
 * - The period is the global filter's (symptom -1) through DateRangeHelper; a bound of -1 means
 *   none. Item events and reactions both have to fall in it.
 * - A reaction counts for a symptom when its intensity passes the symptom filter's threshold in
 *   the filter's direction (greaterThan: at least, else at most).
 * - An event holds an item when one of its items is the item or has it as an ingredient (the
 *   flattened table).
 * - An event is a suspect when a counted reaction follows it within the symptom's analysis window
 *   (from 0 to analysisWindow hours after it, both ends included); its delay is the time to the
 *   first such reaction.
 * Per item and symptom, with n the item's events in the period (its servings) and k its suspects:
 * - closeness = 1 - delay / window (1 for a window of 0); weight = closeness, multiplied by the
 *   reaction's intensity / 10 when the filter uses intensity;
 * - proxScore = sum of weights / n; averageScore = sum of weights / k; totalScore = sum of weights;
 * - mean and sd: the mean and standard deviation of the suspects' closeness;
 * - numberOfEventsAssoc = k; numberOfReactionEvents = the symptom's counted reactions;
 *   ingestedInReactions = the counted reactions that have an event with the item within the window
 *   before them;
 * - ingestedDiff = k / n minus the share of suspects among all the period's events;
 * - cumDelay = the suspects' delays in hours, cumIntensity = their reactions' intensities, cumPeers
 *   = the other items in their events, each summed;
 * - confidenceRating = min(n, 50) / 50; causal = proxScore of at least 0.66.
 */
public class DiaryAnalysisTask extends AsyncTask<Void, Integer, Boolean> {
    /** Events counted for full confidence. */
    private static final int CONFIDENT_EVENTS = 50;
    /** The proxScore from which a link counts as causal. */
    private static final float CAUSAL_SCORE = 0.66f;
    /** The top of the intensity scale. */
    private static final float MAX_INTENSITY = 10f;
    /**
     * Times here are milliseconds. A window of 4 hours is 4 * 3,600,000 = 14,400,000.
     */
    private static final long HOUR = 60L * 60L * 1000L;

    /** Set by the dialog's Cancel button; the run stops at the next step and writes nothing. */
    volatile boolean cancelled;
    private final SQLiteDatabase database;
    private final Activity activity;
    private final BooleanListener listener;
    private ProgressDialog dialog;

    /**
     * @param database the diary database
     * @param activity where the progress dialog shows; null shows none
     * @param listener told the outcome
     */
    public DiaryAnalysisTask(SQLiteDatabase database, Activity activity, BooleanListener listener) {
        this.database = database;
        this.activity = activity;
        this.listener = listener;
    }

    /** One diary event: its time and every item it holds, ingredients included. */
    private static class ItemEvent {
        long time;
        final Set<String> items = new HashSet<String>();
    }

    /** A counted reaction. */
    private static class CountedReaction {
        final long time;
        final int intensity;

        CountedReaction(long time, int intensity) {
            this.time = time;
            this.intensity = intensity;
        }
    }

    @Override
    protected void onPreExecute() {
        if (activity != null) {
            dialog = new ProgressDialog(activity);
            dialog.setMessage("Analysing your diary...");
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // Back and outside touches do not close the dialog. Only its Cancel button stops the
            // run, by setting cancelled.
            dialog.setCancelable(false);
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new ConfirmClickListener(this));
            dialog.show();
        }
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        if (dialog != null) {
            // progress[1] is the symptom count and progress[0] the symptoms done. The max goes
            // first so the new value is not clamped to the old max.
            dialog.setMax(progress[1]);
            dialog.setProgress(progress[0]);
        }
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        return analyse();
    }

    @Override
    protected void onPostExecute(Boolean finished) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        if (listener != null) {
            // finished is false when the run was cancelled.
            listener.onValueChanged(finished);
        }
    }

    /**
     * Runs the analysis; returns false when it was cancelled.
     */
    boolean analyse() {
        IngestedRef session = SessionManager.createSessionStore();
        long userId = SessionManager.getInstance().getSession().id;
        AnalysisConfigDao configDao = new AnalysisConfigDao(database, session);
        // Symptom id -1 is the global filter, and its period bounds every query of the run.
        AnalysisFilter global = configDao.getOrCreate(-1L, userId);
        DateRangeHelper dateRangeHelper = new DateRangeHelper(database, session);
        long start = dateRangeHelper.getStartTime(global);
        long end = dateRangeHelper.getEndTime(global);
        ArrayList symptoms = new ReactionScoreRepository(database).refreshReportCounts(global.periodPreset);

        ArrayList<ItemEvent> events = loadEvents(new FlattenedDao(database, session), userId, start, end);
        // event.items is a set, so an event counts once per item. Bread eaten on its own and
        // inside a sandwich in the same event is one serving.
        Map<String, Integer> servings = new HashMap<String, Integer>();
        for (ItemEvent event : events) {
            for (String item : event.items) {
                Integer count = servings.get(item);
                servings.put(item, count == null ? 1 : count + 1);
            }
        }

        ArrayList<ReactionStat> stats = new ArrayList<ReactionStat>();
        for (int s = 0; s < symptoms.size(); s++) {
            // Checked before each symptom. A cancel takes effect between symptoms, not within one.
            if (cancelled) {
                return false;
            }
            publishProgress(s, symptoms.size());
            IngestedEntry symptom = (IngestedEntry) symptoms.get(s);
            AnalysisFilter filter = configDao.getOrCreate(symptom.id, userId);
            ArrayList<CountedReaction> reactions = loadReactions(symptom.id, filter, userId, start, end);
            score(symptom, filter, userId, events, servings, reactions, stats);
        }
        // Checked again so that a cancel during the last symptom still writes nothing.
        if (cancelled) {
            return false;
        }

        ScoreDao scoreDao = new ScoreDao(database);
        // The delete, the inserts and the counts commit together or not at all.
        DatabaseUpgrader.beginTransaction(database);
        try {
            // deleteByUserId marks the transaction it runs in successful, so it gets one of its own
            DatabaseUpgrader.beginTransaction(database);
            try {
                scoreDao.deleteByUserId(userId);
            } finally {
                database.endTransaction();
            }
            for (ReactionStat stat : stats) {
                scoreDao.insert(stat);
            }
            ContentValues none = new ContentValues();
            // Every row of ingested, for all users, goes to 0 first, so items not eaten in the
            // period show 0.
            none.put("numberofingestedevents", 0);
            database.update("ingested", none, null, null);
            for (Map.Entry<String, Integer> serving : servings.entrySet()) {
                ContentValues count = new ContentValues();
                count.put("numberofingestedevents", serving.getValue());
                database.update("ingested", count, "uuid=?", new String[] {serving.getKey()});
            }
            // A cancel that arrives during the writes leaves the transaction unmarked, and all of
            // it rolls back.
            if (!cancelled) {
                database.setTransactionSuccessful();
            }
        } finally {
            database.endTransaction();
        }
        // Fills the bar once the writes are done.
        publishProgress(symptoms.size(), symptoms.size());
        return !cancelled;
    }

    /**
     * The user's undeleted events in the period, each with its items and their ingredients.
     */
    private ArrayList<ItemEvent> loadEvents(FlattenedDao flattened, long userId, long start, long end) {
        ArrayList<String> args = new ArrayList<String>();
        args.add(String.valueOf(userId));
        // One row per event and detail. Events without detail rows are not returned by this join.
        String sql = "SELECT e._id, e.datetime, d.ingesteduuid FROM ingestedevent e, ingesteddetail d"
                + " WHERE d.ingestedevent_id=e._id AND e.deleted=0 AND e.user_id=?" + periodCondition("e", start, end, args);
        Map<Long, ItemEvent> byId = new HashMap<Long, ItemEvent>();
        // Caches each item's ingredients, so getChildUuids runs once per distinct item.
        Map<String, ArrayList> ingredients = new HashMap<String, ArrayList>();
        Cursor cursor = database.rawQuery(sql, args.toArray(new String[0]));
        while (cursor.moveToNext()) {
            // Rows of the same event merge into one ItemEvent keyed by its _id.
            ItemEvent event = byId.get(cursor.getLong(0));
            if (event == null) {
                event = new ItemEvent();
                event.time = cursor.getLong(1);
                byId.put(cursor.getLong(0), event);
            }
            String item = cursor.getString(2);
            if (item == null) {
                // A detail with no item still leaves its event in the list, with no items, and it
                // counts in the baseline.
                continue;
            }
            if (!ingredients.containsKey(item)) {
                ingredients.put(item, flattened.getChildUuids(item));
            }
            event.items.add(item);
            for (Object child : ingredients.get(item)) {
                event.items.add((String) child);
            }
        }
        cursor.close();
        // The order follows the map, not time. score does not depend on it.
        return new ArrayList<ItemEvent>(byId.values());
    }

    /**
     * The symptom's counted reactions in the period, earliest first.
     */
    private ArrayList<CountedReaction> loadReactions(long symptomId, AnalysisFilter filter, long userId, long start, long end) {
        // A null greaterThan counts as true and gives ">=".
        String operator = Boolean.FALSE.equals(filter.greaterThan) ? "<=" : ">=";
        ArrayList<String> args = new ArrayList<String>(Arrays.asList(String.valueOf(symptomId),
                String.valueOf(userId), String.valueOf(filter.intensityThreshold)));
        String sql = "SELECT a.datetime, b.intensity FROM reactionevent a, reaction b WHERE b.reactionevent_id=a._id"
                + " AND b.reactioneventtype_id=? AND a.deleted=0 AND b.user_id=? AND b.intensity" + operator + "?"
                + periodCondition("a", start, end, args) + " ORDER BY a.datetime";
        ArrayList<CountedReaction> reactions = new ArrayList<CountedReaction>();
        Cursor cursor = database.rawQuery(sql, args.toArray(new String[0]));
        while (cursor.moveToNext()) {
            reactions.add(new CountedReaction(cursor.getLong(0), cursor.getInt(1)));
        }
        cursor.close();
        return reactions;
    }

    /**
     * Both bounds are inclusive, and -1 drops a bound. The args are appended in placeholder order,
     * so call this after every earlier argument has been added.
     */
    private static String periodCondition(String table, long start, long end, ArrayList<String> args) {
        String condition = "";
        if (start != -1) {
            condition += " AND " + table + ".datetime>=?";
            args.add(String.valueOf(start));
        }
        if (end != -1) {
            condition += " AND " + table + ".datetime<=?";
            args.add(String.valueOf(end));
        }
        return condition;
    }

    /**
     * Adds a score for each item eaten in the period against the symptom.
     */
    private void score(IngestedEntry symptom, AnalysisFilter filter, long userId, ArrayList<ItemEvent> events,
            Map<String, Integer> servings, ArrayList<CountedReaction> reactions, ArrayList<ReactionStat> stats) {
        // analysisWindow is in hours: 6 gives 21,600,000 ms.
        long window = filter.analysisWindow * HOUR;
        // The first counted reaction within the window after each event, or null
        Map<ItemEvent, CountedReaction> firstAfter = new HashMap<ItemEvent, CountedReaction>();
        int suspectEvents = 0;
        for (ItemEvent event : events) {
            CountedReaction first = firstReactionFrom(reactions, event.time);
            // Only the earliest reaction at or after the event matters. When it lies past the
            // window, the event is not a suspect.
            if (first != null && first.time - event.time <= window) {
                firstAfter.put(event, first);
                suspectEvents++;
            }
        }
        // Share of all events that are suspects, 0 with no events. 3 suspects among 12 events give
        // 0.25.
        float baseline = events.isEmpty() ? 0 : suspectEvents / (float) events.size();

        for (Map.Entry<String, Integer> serving : servings.entrySet()) {
            String item = serving.getKey();
            int servingCount = serving.getValue();
            int suspects = 0;
            float weights = 0;
            float closenessSum = 0;
            float closenessSquares = 0;
            float delayHours = 0;
            float intensities = 0;
            float peers = 0;
            ArrayList<Long> itemTimes = new ArrayList<Long>();
            for (ItemEvent event : events) {
                if (!event.items.contains(item)) {
                    continue;
                }
                itemTimes.add(event.time);
                CountedReaction reaction = firstAfter.get(event);
                if (reaction == null) {
                    continue;
                }
                long delay = reaction.time - event.time;
                // A 1 h delay in a 4 h window gives 0.75. A window of 0 admits only same-time
                // reactions, and its fixed 1 avoids dividing by zero.
                float closeness = window == 0 ? 1f : 1f - delay / (float) window;
                // Closeness 0.75 at intensity 8 gives a weight of 0.75 * 0.8 = 0.6.
                float weight = filter.useIntensity ? closeness * reaction.intensity / MAX_INTENSITY : closeness;
                suspects++;
                weights += weight;
                closenessSum += closeness;
                closenessSquares += closeness * closeness;
                delayHours += delay / (float) HOUR;
                intensities += reaction.intensity;
                // The item itself is in the set, hence the minus 1.
                peers += event.items.size() - 1;
            }
            int reactionsAfterItem = 0;
            for (CountedReaction reaction : reactions) {
                for (long time : itemTimes) {
                    if (time <= reaction.time && reaction.time - time <= window) {
                        reactionsAfterItem++;
                        // Each reaction counts once, however many item events come before it.
                        break;
                    }
                }
            }
            float mean = suspects == 0 ? 0 : closenessSum / suspects;
            // E[x²] - mean² can drop just below 0 through float rounding, so the sqrt below takes
            // max with 0.
            float variance = suspects == 0 ? 0 : closenessSquares / suspects - mean * mean;
            // servingCount is at least 1 because only items found in events are in servings. A sum
            // of weights of 7 over 10 servings gives 0.7, which is causal.
            float proxScore = weights / servingCount;
            // Confidence rises linearly to 1 at 50 servings: 20 servings give 0.4, and 80 give 1.
            stats.add(new ReactionStat(-1, suspects == 0 ? 0 : weights / suspects, proxScore >= CAUSAL_SCORE,
                    Math.min(servingCount, CONFIDENT_EVENTS) / (float) CONFIDENT_EVENTS,
                    suspects / (float) servingCount - baseline, reactionsAfterItem, mean, suspects, reactions.size(),
                    proxScore, (float) Math.sqrt(Math.max(variance, 0)), weights, delayHours, intensities, peers,
                    item, symptom.id, userId));
        }
    }

    /**
     * The earliest reaction at or after the time, or null; reactions are earliest first.
     */
    private static CountedReaction firstReactionFrom(ArrayList<CountedReaction> reactions, long time) {
        int low = 0;
        int high = reactions.size();
        // A lower-bound search over time-sorted reactions. low ends at the first reaction not
        // before time, or at size when there is none.
        while (low < high) {
            // The unsigned shift keeps the midpoint correct even if low + high overflows.
            int middle = (low + high) >>> 1;
            if (reactions.get(middle).time < time) {
                low = middle + 1;
            } else {
                high = middle;
            }
        }
        return low < reactions.size() ? reactions.get(low) : null;
    }
}
