/*
 * Stores, updates, deletes and reads rows of the scores table, mapping each one to a ReactionStat.
 * insert and update write the same 17 columns, and findWhere and queryTable read those columns
 * back together with _id through the same constructor order. Failures are logged and turned into
 * -1 or false rather than thrown. deleteByIdInTransaction opens its own transaction, while
 * deleteByUserId expects the caller to hold one. The database handle is held per instance.
 */
package app.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.db.DatabaseUpgrader;
import app.model.ReactionStat;

import java.util.ArrayList;

public class ScoreDao {
    private SQLiteDatabase database;

    public ScoreDao(SQLiteDatabase database2) {
        this.database = database2;
    }

    /**
     * The database assigns _id; the return value is the new row id, or -1 when the insert throws.
     */
    public long insert(ReactionStat reactionStat) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("averagescore", Float.valueOf(reactionStat.averageScore));
        // causal is stored as a boolean and read back by the find methods as an integer compared
        // with != 0.
        contentValues.put("causal", Boolean.valueOf(reactionStat.causal));
        contentValues.put("confidencerating", Float.valueOf(reactionStat.confidenceRating));
        contentValues.put("ingesteddiff", Float.valueOf(reactionStat.ingestedDiff));
        contentValues.put("ingestedinreactions", Float.valueOf(reactionStat.ingestedInReactions));
        contentValues.put("mean", Float.valueOf(reactionStat.mean));
        contentValues.put("numberofeventsassoc", Integer.valueOf(reactionStat.numberOfEventsAssoc));
        contentValues.put("numberofreactionevents", Integer.valueOf(reactionStat.numberOfReactionEvents));
        contentValues.put("proxscore", Float.valueOf(reactionStat.proxScore));
        contentValues.put("sd", Float.valueOf(reactionStat.standardDeviation));
        contentValues.put("totalscore", Float.valueOf(reactionStat.totalScore));
        contentValues.put("cumdelay", Float.valueOf(reactionStat.cumDelay));
        contentValues.put("cumintensity", Float.valueOf(reactionStat.cumIntensity));
        contentValues.put("cumpeers", Float.valueOf(reactionStat.cumPeers));
        contentValues.put("ingesteduuid", reactionStat.ingestedUuid);
        // Links the score to a reactioneventtype row and its owner; both ids are stored as given,
        // without checks.
        contentValues.put("reactioneventtype_id", Long.valueOf(reactionStat.reactionEventTypeId));
        contentValues.put("user_id", Long.valueOf(reactionStat.userId));
        try {
            return this.database.insert("scores", null, contentValues);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Removes every score of the given user and marks the transaction successful, so the caller
     * must have opened one and must end it; without one, setTransactionSuccessful throws
     * IllegalStateException, which is caught and logged.
     */
    public boolean deleteByUserId(long userId) {
        boolean result = false;
        try {
            if (this.database.delete("scores", "user_id=" + userId, null) > 0) {
                result = true;
            }
            this.database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Opens a transaction around deleteById and always ends it in finally; because deleteById
     * catches its own errors, a missing row still commits and returns false.
     */
    public boolean deleteByIdInTransaction(long id) {
        DatabaseUpgrader.beginTransaction(this.database);
        boolean result = false;
        try {
            result = deleteById(id);
            this.database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            this.database.endTransaction();
        }
        return result;
    }

    /**
     * Matches the row by reactionStat.id and rewrites all 17 data columns; false when no row has
     * that id or the update throws.
     */
    public boolean update(ReactionStat reactionStat) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("averagescore", Float.valueOf(reactionStat.averageScore));
        contentValues.put("causal", Boolean.valueOf(reactionStat.causal));
        contentValues.put("confidencerating", Float.valueOf(reactionStat.confidenceRating));
        contentValues.put("ingesteddiff", Float.valueOf(reactionStat.ingestedDiff));
        contentValues.put("ingestedinreactions", Float.valueOf(reactionStat.ingestedInReactions));
        contentValues.put("mean", Float.valueOf(reactionStat.mean));
        contentValues.put("numberofeventsassoc", Integer.valueOf(reactionStat.numberOfEventsAssoc));
        contentValues.put("numberofreactionevents", Integer.valueOf(reactionStat.numberOfReactionEvents));
        contentValues.put("proxscore", Float.valueOf(reactionStat.proxScore));
        contentValues.put("sd", Float.valueOf(reactionStat.standardDeviation));
        contentValues.put("totalscore", Float.valueOf(reactionStat.totalScore));
        contentValues.put("cumdelay", Float.valueOf(reactionStat.cumDelay));
        contentValues.put("cumintensity", Float.valueOf(reactionStat.cumIntensity));
        contentValues.put("cumpeers", Float.valueOf(reactionStat.cumPeers));
        contentValues.put("ingesteduuid", reactionStat.ingestedUuid);
        contentValues.put("reactioneventtype_id", Long.valueOf(reactionStat.reactionEventTypeId));
        contentValues.put("user_id", Long.valueOf(reactionStat.userId));
        boolean result = false;
        try {
            if (this.database.update("scores", contentValues, "_id=" + reactionStat.id, null) > 0) {
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public boolean deleteById(long id) {
        boolean result = false;
        try {
            // True only when a row with this _id was removed.
            if (this.database.delete("scores", "_id=" + id, null) > 0) {
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Runs a distinct query with the where string unchanged, so null returns all scores; the list
     * is empty when nothing matches or the cursor is null.
     */
    public ArrayList findWhere(String where) {
        ArrayList<ReactionStat> arrayList = new ArrayList<>();
        Cursor cursor = this.database.query(true, "scores", new String[]{"_id", "averagescore", "causal", "confidencerating", "ingesteddiff", "ingestedinreactions", "mean", "numberofeventsassoc", "numberofreactionevents", "proxscore", "sd", "totalscore", "cumdelay", "cumintensity", "cumpeers", "ingesteduuid", "reactioneventtype_id", "user_id"}, where, null, null, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int n = 0;
                // Reads exactly getCount rows after moveToFirst, advancing once per pass.
                while (n < cursor.getCount()) {
                    long id = cursor.getLong(cursor.getColumnIndex("_id"));
                    float averageScore = cursor.getFloat(cursor.getColumnIndex("averagescore"));
                    boolean causal = cursor.getInt(cursor.getColumnIndex("causal")) != 0;
                    float confidenceRating = cursor.getFloat(cursor.getColumnIndex("confidencerating"));
                    float ingestedDiff = cursor.getFloat(cursor.getColumnIndex("ingesteddiff"));
                    float ingestedInReactions = cursor.getFloat(cursor.getColumnIndex("ingestedinreactions"));
                    float mean = cursor.getFloat(cursor.getColumnIndex("mean"));
                    int numberOfEventsAssoc = cursor.getInt(cursor.getColumnIndex("numberofeventsassoc"));
                    int numberOfReactionEvents = cursor.getInt(cursor.getColumnIndex("numberofreactionevents"));
                    float proxScore = cursor.getFloat(cursor.getColumnIndex("proxscore"));
                    float standardDeviation = cursor.getFloat(cursor.getColumnIndex("sd"));
                    float totalScore = cursor.getFloat(cursor.getColumnIndex("totalscore"));
                    float cumDelay = cursor.getFloat(cursor.getColumnIndex("cumdelay"));
                    float cumIntensity = cursor.getFloat(cursor.getColumnIndex("cumintensity"));
                    float cumPeers = cursor.getFloat(cursor.getColumnIndex("cumpeers"));
                    String ingestedUuid = cursor.getString(cursor.getColumnIndex("ingesteduuid"));
                    long reactionEventId = cursor.getLong(cursor.getColumnIndex("reactioneventtype_id"));
                    long userId = cursor.getLong(cursor.getColumnIndex("user_id"));
                    arrayList.add(new ReactionStat(id, averageScore, causal, confidenceRating, ingestedDiff, ingestedInReactions, mean, numberOfEventsAssoc, numberOfReactionEvents, proxScore, standardDeviation, totalScore, cumDelay, cumIntensity, cumPeers, ingestedUuid, reactionEventId, userId));
                    cursor.moveToNext();
                    n++;
                }
            }
            cursor.close();
        }
        return arrayList;
    }

    /**
     * The table argument must supply an alias a, such as a join written as scores a JOIN another
     * table, because most columns are prefixed a.; averagescore is unprefixed and so must name
     * only one column across the joined tables. selection, orderBy and limit pass straight
     * through, for example limit "10" returns at most ten stats.
     */
    public ArrayList queryTable(String table, String selection, String orderBy, String limit) {
        ArrayList<ReactionStat> arrayList = new ArrayList<>();
        Cursor cursor = this.database.query(true, table, new String[]{"a._id", "averagescore", "a.causal", "a.confidencerating", "a.ingesteddiff", "a.ingestedinreactions", "a.mean", "a.numberofeventsassoc", "a.numberofreactionevents", "a.proxscore", "a.sd", "a.totalscore", "a.cumdelay", "a.cumintensity", "a.cumpeers", "a.ingesteduuid", "a.reactioneventtype_id", "a.user_id"}, selection, null, null, null, orderBy, limit);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int n = 0;
                while (n < cursor.getCount()) {
                    // Columns are looked up by their bare names even though the query lists them
                    // with the a. prefix.
                    long id = cursor.getLong(cursor.getColumnIndex("_id"));
                    float averageScore = cursor.getFloat(cursor.getColumnIndex("averagescore"));
                    boolean causal = cursor.getInt(cursor.getColumnIndex("causal")) != 0;
                    float confidenceRating = cursor.getFloat(cursor.getColumnIndex("confidencerating"));
                    float ingestedDiff = cursor.getFloat(cursor.getColumnIndex("ingesteddiff"));
                    float ingestedInReactions = cursor.getFloat(cursor.getColumnIndex("ingestedinreactions"));
                    float mean = cursor.getFloat(cursor.getColumnIndex("mean"));
                    int numberOfEventsAssoc = cursor.getInt(cursor.getColumnIndex("numberofeventsassoc"));
                    int numberOfReactionEvents = cursor.getInt(cursor.getColumnIndex("numberofreactionevents"));
                    float proxScore = cursor.getFloat(cursor.getColumnIndex("proxscore"));
                    float standardDeviation = cursor.getFloat(cursor.getColumnIndex("sd"));
                    float totalScore = cursor.getFloat(cursor.getColumnIndex("totalscore"));
                    float cumDelay = cursor.getFloat(cursor.getColumnIndex("cumdelay"));
                    float cumIntensity = cursor.getFloat(cursor.getColumnIndex("cumintensity"));
                    float cumPeers = cursor.getFloat(cursor.getColumnIndex("cumpeers"));
                    String ingestedUuid = cursor.getString(cursor.getColumnIndex("ingesteduuid"));
                    long reactionEventId = cursor.getLong(cursor.getColumnIndex("reactioneventtype_id"));
                    long userId = cursor.getLong(cursor.getColumnIndex("user_id"));
                    arrayList.add(new ReactionStat(id, averageScore, causal, confidenceRating, ingestedDiff, ingestedInReactions, mean, numberOfEventsAssoc, numberOfReactionEvents, proxScore, standardDeviation, totalScore, cumDelay, cumIntensity, cumPeers, ingestedUuid, reactionEventId, userId));
                    cursor.moveToNext();
                    n++;
                }
            }
            // Closed after the loop, and only when a cursor was returned; an empty result gives an
            // empty list.
            cursor.close();
        }
        return arrayList;
    }
}
