/*
 * Ranks the session user's active reaction types by how many reactions they have, and fetches the
 * top-scoring ingested items for one reaction type. refreshReportCounts counts matching reaction
 * rows for each type inside one transaction, stores each count on the type and saves it, then
 * re-reads the types that have a positive report count. The two score queries join the scores and
 * ingested tables and return at most 100 rows each. maxScore finds the highest proximity score in
 * such a result list.
 */
package app.diary.analysis;

import android.database.sqlite.SQLiteDatabase;

import app.db.DatabaseUpgrader;
import app.db.dao.AnalysisConfigDao;
import app.db.dao.ReactionDao;
import app.db.dao.ReactionEventDao;
import app.db.dao.ReactionEventTypeDao;
import app.db.dao.ScoreDao;
import app.model.AnalysisFilter;
import app.model.IngestedEntry;
import app.model.IngestedRef;
import app.model.ReactionStat;

import com.teldanex.mysymptoms.SessionManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;

public class ReactionScoreRepository {
    /**
     * Shared by every DAO built here and by the transaction in refreshReportCounts.
     */
    private SQLiteDatabase database;
    private ReactionEventTypeDao reactionEventTypeDao;
    private ScoreDao scoreDao;
    private ReactionEventDao reactionEventDao;

    public ReactionScoreRepository(SQLiteDatabase sQLiteDatabase) {
        database = sQLiteDatabase;
        IngestedRef ingestedRef = SessionManager.createSessionStore();
        reactionEventTypeDao = new ReactionEventTypeDao(database, ingestedRef);
        new ReactionDao(database, ingestedRef);
        scoreDao = new ScoreDao(database);
        reactionEventDao = new ReactionEventDao(database, ingestedRef);
    }

    /**
     * periodPreset 0 counts all time, 3 uses the stored global filter's start and end dates, and
     * any other value counts from midnight 6 months back (3 months for preset 2) up to now.
     */
    public ArrayList refreshReportCounts(int periodPreset) {
        // Selects only non-archived, non-deleted types that belong to the current session user.
        String whereClause = "isarchived=0 AND deleted=0 AND user_id=" + SessionManager.getInstance().getSession().id;
        ArrayList reactionTypes = reactionEventTypeDao.findWhere(whereClause);
        AnalysisConfigDao analysisConfigDao = new AnalysisConfigDao(database, SessionManager.createSessionStore());
        // The filter stored under id -1 for this user supplies the custom date range used by
        // preset 3.
        AnalysisFilter globalFilter = analysisConfigDao.getOrCreate(-1L, SessionManager.getInstance().getSession().id);
        // If any step in the loop throws, the exception is printed and setTransactionSuccessful is
        // skipped, so endTransaction rolls back the counts saved in this call; the method still
        // runs the final query.
        DatabaseUpgrader.beginTransaction(database);
        try {
            for (int i = 0; i < reactionTypes.size(); i++) {
                IngestedEntry reactionEntry = (IngestedEntry) reactionTypes.get(i);
                // Counts reaction rows of this type whose parent reactionevent row is not deleted,
                // joined by reactionevent_id.
                String condition = "a.deleted=0 AND b.reactionevent_id=a._id AND b.reactioneventtype_id=" + reactionEntry.id + " AND b.user_id=" + SessionManager.getInstance().getSession().id;
                if (periodPreset != 0) {
                    if (periodPreset == 3) {
                        condition = condition + " AND a.datetime>=" + globalFilter.startAnalysisDate + " AND a.datetime<=" + globalFilter.endAnalysisDate;
                    } else {
                        GregorianCalendar calendar = (GregorianCalendar) GregorianCalendar.getInstance();
                        // The upper bound is captured before the time is cleared, so the range
                        // runs from a past midnight to the current instant.
                        Date startDate = calendar.getTime();
                        calendar.set(Calendar.HOUR_OF_DAY, 0);
                        calendar.set(Calendar.MINUTE, 0);
                        calendar.set(Calendar.SECOND, 0);
                        calendar.set(Calendar.MILLISECOND, 0);
                        int monthsBack = 6;
                        if (periodPreset == 2) {
                            monthsBack = 3;
                        }
                        // For example, on 20 August with preset 2 the lower bound becomes midnight
                        // on 20 May.
                        calendar.add(Calendar.MONTH, -monthsBack);
                        condition = condition + " AND a.datetime>=" + calendar.getTime().getTime() + " AND a.datetime<=" + startDate.getTime();
                    }
                }
                // The row count is stored in the entry's rank field, which is then persisted by
                // the update on the next line.
                reactionEntry.rank = reactionEventDao.countRows("reactionevent a, reaction b", condition);
                reactionEventTypeDao.markDirtyAndUpdate(reactionEntry, false);
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
        }
        // Types with a zero count are excluded; ties in the count are broken alphabetically by
        // name.
        whereClause = "isarchived=0 AND deleted=0 AND user_id=" + SessionManager.getInstance().getSession().id + " AND reportcount>0 order by reportcount desc, name asc";
        return reactionEventTypeDao.findWhere(whereClause);
    }

    public ArrayList getTopProxScores(IngestedEntry reactionEntry) {
        // Keeps only scores with a positive proximity score for items that have at least one
        // ingested event, joined on the item uuid.
        String condition = "a.ingesteduuid=b.uuid AND a.reactioneventtype_id=" + reactionEntry.id + " AND a.user_id=" + SessionManager.getInstance().getSession().id + " AND a.proxscore>0 AND b.numberofingestedevents>0";
        return scoreDao.queryTable("scores a, ingested b", condition, "a.proxscore DESC, b.numberofingestedevents DESC, b.name ASC", "100");
    }

    public ArrayList getTopAverageScores(IngestedEntry reactionEntry) {
        String condition = "a.ingesteduuid=b.uuid AND a.reactioneventtype_id=" + reactionEntry.id + " AND a.user_id=" + SessionManager.getInstance().getSession().id + " AND a.averagescore>0 AND b.numberofingestedevents>0";
        // Orders by average score, then by the number of associated events, then by name, and
        // returns at most 100 rows.
        return scoreDao.queryTable("scores a, ingested b", condition, "a.averagescore DESC, a.numberofeventsassoc DESC, b.name ASC", "100");
    }

    /**
     * Returns 0 for an empty list or when no score is positive; every element must be a
     * ReactionStat, or the cast throws ClassCastException.
     */
    public float maxScore(ArrayList scores) {
        float maxValue = 0.0f;
        Iterator iter = scores.iterator();
        while (iter.hasNext()) {
            float currentScore = ((ReactionStat) iter.next()).proxScore;
            if (currentScore > maxValue) {
                maxValue = currentScore;
            }
        }
        return maxValue;
    }
}
