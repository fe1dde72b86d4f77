/*
 * Stores, updates, deletes and reads rows of the reaction table, which map to and from
 * ReactionDetail objects, and builds a ReactionDetail from a JSON reaction. The InTransaction
 * methods each wrap one plain method between DatabaseUpgrader.beginTransaction and endTransaction.
 * parseReaction resolves a symptom name to its id through a ReactionEventTypeDao filtered by the
 * session user's id.
 */
package app.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.db.DatabaseUpgrader;
import app.model.IngestedEntry;
import app.model.IngestedRef;
import app.model.ReactionDetail;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ReactionDao {
    private SQLiteDatabase db;
    private IngestedRef session;
    private ReactionEventTypeDao eventDao;

    public ReactionDao(SQLiteDatabase db, IngestedRef session) {
        this.db = db;
        this.session = session;
        // eventDao receives DatabaseUpgrader.database rather than the db argument passed to this
        // constructor.
        this.eventDao = new ReactionEventTypeDao(DatabaseUpgrader.database, this.session);
    }

    /**
     * Each column is filled from the ReactionDetail field shown beside it. Returns the new row id,
     * or -1 when the insert fails.
     */
    public long insertReaction(ReactionDetail reaction) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("duration", reaction.eventId);
        contentValues.put("intensity", reaction.intensity);
        contentValues.put("reactionevent_id", reaction.createdAt);
        contentValues.put("reactioneventtype_id", reaction.symptomId);
        contentValues.put("user_id", reaction.endTime);

        long rowId = -1;
        try {
            rowId = db.insert("reaction", null, contentValues);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rowId;
    }
    /**
     * insertReaction reports failure only as -1 and does not throw, so the transaction is still
     * marked successful.
     */
    public long insertReactionInTransaction(ReactionDetail reaction) {
        DatabaseUpgrader.beginTransaction(this.db);
        long rowId = -1;
        try {
            rowId = insertReaction(reaction);
            this.db.setTransactionSuccessful();
        }

        catch (Exception e) {
            e.printStackTrace();
        }

        finally {
            this.db.endTransaction();
        }

        return rowId;
    }
    /**
     * The columns are written exactly as in insertReaction, and the row is chosen by
     * reaction.recordId. Returns true only when a row changed.
     */
    public boolean updateReaction(ReactionDetail reaction) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("duration", reaction.eventId);
        contentValues.put("intensity", reaction.intensity);
        contentValues.put("reactionevent_id", reaction.createdAt);
        contentValues.put("reactioneventtype_id", reaction.symptomId);
        contentValues.put("user_id", reaction.endTime);

        boolean success = false;
        try {
            success = db.update("reaction", contentValues, "_id=" + reaction.recordId, null) > 0;
        }
        catch (Exception e){
            e.printStackTrace();
        }

        return success;
    }

    /**
     * updateReaction catches its own exceptions, so a failed update still commits and returns
     * false.
     */
    public boolean updateReactionInTransaction(ReactionDetail reaction) {
        DatabaseUpgrader.beginTransaction(this.db);
        boolean success = false;

        try {
            success = updateReaction(reaction);
            this.db.setTransactionSuccessful();
        }

        catch (Exception e) {
            e.printStackTrace();
        }

        finally {
            this.db.endTransaction();
        }

        return success;
    }


    /**
     * Commits even when no row was deleted. The return value tells the caller whether the row
     * existed.
     */
    public boolean deleteReactionInTransaction(long rowId) {
        DatabaseUpgrader.beginTransaction(this.db);
        boolean success = false;

        try {
            success = deleteReaction(rowId);
            this.db.setTransactionSuccessful();
        }
        catch (Exception e){
            e.printStackTrace();
        }

        finally {
            this.db.endTransaction();
        }

        return success;
    }

    /**
     * rowId is a long, so the where clause is a plain number. Returns true only when a row was
     * removed.
     */
    public boolean deleteReaction(long rowId) {
        boolean success = false;

        try {
            success = db.delete("reaction", "_id=" + rowId, null) > 0;
        }

        catch (Exception e){
            e.printStackTrace();
        }

        return success;
    }

    /**
     * The rows are matched on session.id rather than on the uuid. setTransactionSuccessful marks
     * the transaction open on db, so a caller must begin and end one around this call.
     */
    public boolean deleteReactionsForUser() {
        boolean success = false;
        try {
            success = db.delete("reaction", "user_id=" + this.session.id, null) > 0;
            this.db.setTransactionSuccessful();
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return success;
    }

    /**
     * The selection is used as passed, with no user filter added. The values fill ReactionDetail's
     * constructor in column order, and an empty result gives an empty list.
     */
    public ArrayList queryReactions(String selection) {
        ArrayList<ReactionDetail> reactions = new ArrayList<>();
        Cursor c = db.query(true, "reaction",  new String[] {"_id", "duration", "intensity", "reactionevent_id", "reactioneventtype_id", "user_id"}, selection, null, null, null, null, null);

        if (c != null) {
            boolean firstRow = c.moveToFirst();

            if (firstRow) {
                for (int i = 0; i < c.getCount(); i++) {
                    long rowId = c.getLong(c.getColumnIndex("_id"));
                    long duration = c.getLong(c.getColumnIndex("duration"));
                    int intensity = c.getInt(c.getColumnIndex("intensity"));
                    long symptomEventId = c.getLong(c.getColumnIndex("reactionevent_id"));
                    long symptomId = c.getLong(c.getColumnIndex("reactioneventtype_id"));
                    long ownerId = c.getLong(c.getColumnIndex("user_id"));

                    reactions.add(new ReactionDetail(rowId, duration, intensity, symptomEventId, symptomId, ownerId));
                    c.moveToNext();
                }
            }

            c.close();
        }

        return reactions;
    }

    /**
     * Only symptomId and intensity are set. The other fields keep the values from the no-argument
     * constructor. getString and getInt throw JSONException when "symptom" or "intensity" is
     * missing.
     */
    public ReactionDetail parseReaction(JSONObject userReaction) throws JSONException {
        ReactionDetail reaction = new ReactionDetail();

        // Doubling single quotes keeps the name inside the SQL string literal. For example,
        // Baker's itch becomes 'Baker''s itch'.
        String symptomName = userReaction.getString("symptom").replace("'", "''");
        String selection = "name='" + symptomName + "' AND user_id=" + this.session.id;
        ArrayList<IngestedEntry> symptoms = this.eventDao.findWhere(selection);

        // An unknown symptom name yields id 0. When several symptoms match, the first one returned
        // wins.
        reaction.symptomId = symptoms.size() > 0 ? symptoms.get(0).id : 0;
        reaction.intensity = userReaction.getInt("intensity");

        return reaction;
    }
}
