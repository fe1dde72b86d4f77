/*
 * Reads and writes rows of the ingestedeventtype table through the SQLiteDatabase passed to the
 * constructor, mapping each row to an EventType and back. Insert and delete report failure through
 * their return values (-1 or false) instead of exceptions, while update runs inside a transaction
 * opened through DatabaseUpgrader. The two list queries take a raw WHERE clause and differ only in
 * their ordering, one by _id and one by position.
 */
package app.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.db.DatabaseUpgrader;
import app.model.EventType;

import java.util.ArrayList;

public class EventTypeStore {

    /**
     * Used by every method here; nothing in this class opens or closes it, so the caller owns its
     * lifetime.
     */
    private SQLiteDatabase mDatabase;

    public EventTypeStore(SQLiteDatabase database) {
        mDatabase = database;
    }

    /**
     * Writes name and sortOrder to the name and position columns, and the type's createdAt and
     * updatedAt to user_id and languages_id. The readers below load those two columns back into
     * the matching constructor slots. Returns the new row id, or -1 when SQLite rejects the row or
     * an exception is caught.
     */
    public long insertType(EventType type) {
        ContentValues values = new ContentValues();
        values.put("name", type.name);
        values.put("position", type.sortOrder);
        values.put("user_id", type.createdAt);
        values.put("languages_id", type.updatedAt);
        long _id = -1;
        try {
            _id = mDatabase.insert("ingestedeventtype", null, values);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return _id;
    }

    /**
     * The argument is a raw WHERE clause with no bind arguments, so callers must escape any values
     * themselves; null selects every row. Rows come back ordered by _id, and an empty result gives
     * an empty list rather than null.
     */
    public ArrayList queryTypesById(String query) {
        ArrayList<EventType> mTypes = new ArrayList<EventType>();
        String name;
        long _id, userId, langId;
        int sortOrder;

        Cursor cursor = mDatabase.query("ingestedeventtype",
                new String[]{"_id", "name", "position", "user_id", "languages_id"}, query, null,
                null, null, "_id");

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // moveToFirst has already placed the cursor on row 0, so each pass reads the
                // current row and then advances, with getCount bounding the loop.
                for (int i = 0; i < cursor.getCount(); i++) {
                    _id = cursor.getLong(cursor.getColumnIndex("_id"));
                    name = cursor.getString(cursor.getColumnIndex("name"));
                    sortOrder = cursor.getInt(cursor.getColumnIndex("position"));
                    userId = cursor.getLong(cursor.getColumnIndex("user_id"));
                    langId = cursor.getLong(cursor.getColumnIndex("languages_id"));
                    // The last constructor argument is null for every row because no column for it
                    // is selected.
                    mTypes.add(new EventType(_id, name, sortOrder, userId, langId, null));
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
        return mTypes;
    }

    public boolean deleteType(long _id) {
        boolean success = false;
        try {
            // Returns true only when at least one row matched; a missing id or a caught exception
            // both yield false.
            int count = mDatabase.delete("ingestedeventtype", "_id=" + _id, null);
            if (count > 0)
                success = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return success;
    }

    /**
     * Same row mapping as queryTypesById but sorted by position;
     * IngestedEventStore.findTypeIdByName calls this with a name filter and takes the first match.
     */
    public ArrayList queryTypesByPosition(String query) {
        ArrayList<EventType> mTypes = new ArrayList<EventType>();
        String name;
        long _id, userId, langId;
        int sortOrder;

        Cursor cursor = mDatabase.query("ingestedeventtype",
                new String[]{"_id", "name", "position", "user_id", "languages_id"}, query, null,
                null, null, "position");

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                for (int i = 0; i < cursor.getCount(); i++) {
                    _id = cursor.getLong(cursor.getColumnIndex("_id"));
                    name = cursor.getString(cursor.getColumnIndex("name"));
                    sortOrder = cursor.getInt(cursor.getColumnIndex("position"));
                    userId = cursor.getLong(cursor.getColumnIndex("user_id"));
                    langId = cursor.getLong(cursor.getColumnIndex("languages_id"));
                    mTypes.add(new EventType(_id, name, sortOrder, userId, langId, null));
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
        return mTypes;
    }

    /**
     * Returns null when no row has this id; the id passed in is reused for the result instead of
     * being read back from the cursor.
     */
    public EventType findTypeById(long _id) {
        Cursor cursor = mDatabase.query(true, "ingestedeventtype",
                new String[]{"_id", "name", "position", "user_id", "languages_id"},
                "_id=" + _id, null, null, null, null, null);
        String name;
        long userId, langId;
        int sortOrder;
        EventType mType = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                name = cursor.getString(cursor.getColumnIndex("name"));
                sortOrder = cursor.getInt(cursor.getColumnIndex("position"));
                userId = cursor.getLong(cursor.getColumnIndex("user_id"));
                langId = cursor.getLong(cursor.getColumnIndex("languages_id"));
                mType = new EventType(_id, name, sortOrder, userId, langId, null);
            }
            cursor.close();
        }
        return mType;
    }

    public boolean updateType(EventType type) {
        boolean success = false;
        ContentValues values = new ContentValues();
        values.put("name", type.name);
        values.put("position", type.sortOrder);
        values.put("user_id", type.createdAt);
        values.put("languages_id", type.updatedAt);
        // setTransactionSuccessful is reached only when update throws nothing, so endTransaction
        // in the finally block commits that case and rolls back otherwise, leaving success false.
        DatabaseUpgrader.beginTransaction(mDatabase);
        try {
            int count = mDatabase.update("ingestedeventtype", values,
                    "_id=" + type.recordId, null);
            if (count > 0)
                success = true;
            mDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mDatabase.endTransaction();
        }
        return success;
    }
}
