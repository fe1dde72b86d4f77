/*
 * Stores rows of the "userret" table and reads them back as SyncState objects. insertUserReaction
 * writes one row and saveUserReaction wraps that write in a transaction opened through
 * DatabaseUpgrader. deleteByUserId removes rows by user_id, and queryUserReactions maps selected
 * rows back into objects. All of them go through one shared static database handle.
 */
package app.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.db.DatabaseUpgrader;
import app.model.SyncState;

import java.util.ArrayList;

public class UserReactionStore {

    /**
     * Static, so every instance reads and writes through the handle passed to the most recent
     * constructor call, whichever instance made it.
     */
    private static SQLiteDatabase database;

    public UserReactionStore(SQLiteDatabase db) {
        database=db;
    }

    public long insertUserReaction(SyncState object) {
        // Each column takes the SyncState field written beside it, e.g. position from retryCount
        // and user_id from nextSyncTime; queryUserReactions reads the same columns back in
        // constructor order.
        ContentValues values = new ContentValues();
        values.put("isarchived",   object.isDirty);
        values.put("isselected",   object.isSynced);
        values.put("isshown", object.isDeleted);
        values.put("lastanalysis",   object.isPending);
        values.put("position",   object.retryCount);
        values.put("reactioneventtype_id",   object.lastSyncTime);
        values.put("user_id",   object.nextSyncTime);
        // Stays -1 when insert throws; SQLiteDatabase.insert itself also returns -1 on a failed
        // insert, so callers see one failure value either way.
        long rowID=-1;
        try {
            rowID = database.insert("userret", null, values);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return rowID;
    }

    public long saveUserReaction(SyncState object){

        long recordID=-1;
        DatabaseUpgrader.beginTransaction(database);
        try {
            recordID=insertUserReaction(object);
            // endTransaction in the finally block commits only if this line was reached; a
            // rejected insert returns -1 without throwing, so the empty transaction still commits.
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
        }
        return recordID;
    }

    public boolean deleteByUserId(long userId) {
        boolean result=false;
        try {
            // The id is concatenated into the WHERE text; true means at least one row was removed.
            if (database.delete("userret", "user_id=" + userId, null) > 0) {
                result=true;
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public ArrayList queryUserReactions(String whereClause){
        ArrayList returnList=new ArrayList();
        // whereClause is raw SQL with no bound arguments; null selects every row. No ORDER BY is
        // given, so row order is whatever SQLite returns.
        Cursor c=database.query ("userret", new String[]{"_id", "isarchived", "isselected","isshown", "lastanalysis", "position", "reactioneventtype_id", "user_id"},
                whereClause, null, null, null, null);
        if (c != null) {
            boolean hasRow = c.moveToFirst();
            if (hasRow) {
                // The loop runs count times starting at the first row, and moveToNext at the end
                // of each pass advances; zero rows leaves the list empty.
                int j=c.getCount();
                for (int i=0;i<j;i++) {
                    long id = c.getLong(c.getColumnIndex("_id"));
                    boolean isArchived = c.getInt(c.getColumnIndex("isarchived"))!=0;
                    boolean isSelected = c.getInt(c.getColumnIndex("isselected"))!=0;
                    boolean isShown = c.getInt(c.getColumnIndex("isshown"))!=0;
                    boolean lastAnalysis = c.getInt(c.getColumnIndex("lastanalysis"))!=0;
                    int position = c.getInt(c.getColumnIndex("position"));
                    long entryType_id = c.getLong(c.getColumnIndex("reactioneventtype_id"));
                    long user_id = c.getLong(c.getColumnIndex("user_id"));
                    SyncState ret = new SyncState(id, isArchived, isSelected, isShown, lastAnalysis, position, entryType_id, user_id);
                    returnList.add(ret);
                    c.moveToNext();
                }
            }
            // Closed for every non-null cursor, after all rows have been copied into new objects.
            c.close();
        }
        return returnList;
    }

}
