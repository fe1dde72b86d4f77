/*
 * Stores, reads and syncs rows of the reactioneventtype table, turning them into IngestedEntry
 * objects and back. On sync, parseList and parseSuccessList turn a server response into
 * header-only entries (uuid, lastModified, owner id), and parseList also attaches each item's raw
 * JSON. insertRecord and mergeRecord later run the full parseJson on that JSON and write the
 * result, while getUnsyncedJson gathers rows whose syncstatus is 0 for upload. The syncstatus
 * column holds the entry's revision: parseJson sets 1 for rows that came from remote data, and
 * markDirtyAndUpdate sets 0 for local edits. The session's id scopes the per-user queries and is
 * written into user_id.
 */
package app.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.db.DatabaseUpgrader;
import app.model.BaseRecord;
import app.model.IngestedEntry;
import app.model.IngestedRef;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReactionEventTypeDao implements SyncDataSource {
    /**
     * Static, so every constructor call replaces the handle for all instances of this class, not
     * just the new one.
     */
    private static SQLiteDatabase database;
    /**
     * Supplies the id that parseJson and parseJsonHeader store as owner and that the per-user
     * queries filter user_id on.
     */
    private IngestedRef session;

    public ReactionEventTypeDao(SQLiteDatabase database2, IngestedRef session2) {
        database = database2;
        this.session = session2;
    }

    /**
     * Builds a full entry from one server item; a missing key among id, lastModified, deleted,
     * name or position makes the getter throw JSONException, which the caller receives; rank,
     * details, updateTime and isLocked are not set here and keep whatever the no-argument
     * constructor gives.
     */
    private IngestedEntry parseJson(JSONObject item) throws JSONException {
        IngestedEntry reactionEventType = new IngestedEntry();
        // creationTime is the field that insert and updateRecord write into the user_id column, so
        // this ties the row to the session owner.
        reactionEventType.creationTime = this.session.id;
        reactionEventType.uuid = item.getString("id");
        reactionEventType.lastModified = new Date(item.getLong("lastModified"));
        reactionEventType.deleted = item.getBoolean("deleted");
        reactionEventType.name = item.getString("name");
        reactionEventType.position = item.getInt("position");
        // Revision 1 is written as syncstatus 1, so getUnsyncedJson (syncstatus = 0) does not send
        // data that just came from the server back to it.
        reactionEventType.revision = 1;
        // The isarchived flag mirrors the remote deleted flag for entries parsed here.
        reactionEventType.isFactory = reactionEventType.deleted;
        reactionEventType.isItem = false;
        // isSymptom is false only for the names and uuid that isEditable lists,
        // and true for every other remote entry.
        reactionEventType.isSymptom = isEditable(reactionEventType.name, reactionEventType.uuid);
        return reactionEventType;
    }

    /**
     * Runs whereClause unchanged as the selection, so a null clause returns every row; rows come
     * back in the cursor's order, and the list is empty when nothing matches or the cursor is
     * null.
     */
    public ArrayList findWhere(String whereClause) {
        ArrayList<IngestedEntry> arrayList = new ArrayList<>();
        Cursor cursor = database.query("reactioneventtype", new String[]{"_id", "uuid", "lastmodified", "syncstatus", "deleted", "isarchived", "isselected", "issymptom", "lastanalysis", "name", "position", "reportcount", "quantitymeasure", "user_id", "languages_id"}, whereClause, null, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int i = 0;
                // Walks exactly getCount rows after moveToFirst, advancing once per pass.
                while (i < cursor.getCount()) {
                    long id = cursor.getLong(cursor.getColumnIndex("_id"));
                    String uuid = cursor.getString(cursor.getColumnIndex("uuid"));
                    long lastModified = cursor.getLong(cursor.getColumnIndex("lastmodified"));
                    // The syncstatus column is read into the revision slot, mirroring how insert
                    // writes it.
                    int revision = cursor.getInt(cursor.getColumnIndex("syncstatus"));
                    boolean deleted = cursor.getInt(cursor.getColumnIndex("deleted")) != 0;
                    boolean isFactory = cursor.getInt(cursor.getColumnIndex("isarchived")) != 0;
                    boolean isItem = cursor.getInt(cursor.getColumnIndex("isselected")) != 0;
                    boolean isSymptom = cursor.getInt(cursor.getColumnIndex("issymptom")) != 0;
                    // The lastanalysis column feeds the isLocked argument of the constructor.
                    boolean isLocked = cursor.getInt(cursor.getColumnIndex("lastanalysis")) != 0;
                    arrayList.add(new IngestedEntry(id, new Date(lastModified), revision, deleted, uuid, isFactory, isItem, isSymptom, isLocked, cursor.getString(cursor.getColumnIndex("name")), cursor.getInt(cursor.getColumnIndex("position")), cursor.getInt(cursor.getColumnIndex("reportcount")), cursor.getLong(cursor.getColumnIndex("user_id")), cursor.getLong(cursor.getColumnIndex("languages_id")), cursor.getString(cursor.getColumnIndex("quantitymeasure"))));
                    cursor.moveToNext();
                    i++;
                }
            }
            // Closed only after the loop, and only when a cursor was returned.
            cursor.close();
        }
        return arrayList;
    }

    /**
     * A null record gives -1 without touching the database; any other record must be an
     * IngestedEntry, because the cast below sits outside the try.
     */
    public long insert(BaseRecord record) {
        if (record == null) {
            return -1;
        }
        IngestedEntry reactionEventType = (IngestedEntry) record;
        ContentValues contentValues = new ContentValues();
        contentValues.put("uuid", reactionEventType.uuid);
        contentValues.put("lastmodified", Long.valueOf(reactionEventType.lastModified.getTime()));
        contentValues.put("syncstatus", Integer.valueOf(reactionEventType.revision));
        // Boolean flags go in through ContentValues and are read back by the find methods as
        // integers compared with != 0.
        contentValues.put("deleted", Boolean.valueOf(reactionEventType.deleted));
        contentValues.put("isarchived", Boolean.valueOf(reactionEventType.isFactory));
        contentValues.put("isselected", Boolean.valueOf(reactionEventType.isItem));
        contentValues.put("issymptom", Boolean.valueOf(reactionEventType.isSymptom));
        contentValues.put("lastanalysis", Boolean.valueOf(reactionEventType.isLocked));
        contentValues.put("name", reactionEventType.name);
        contentValues.put("position", Integer.valueOf(reactionEventType.position));
        contentValues.put("reportcount", Integer.valueOf(reactionEventType.rank));
        contentValues.put("quantitymeasure", reactionEventType.details);
        // The owner id is kept in creationTime and the languages id in updateTime; updateRecord
        // uses the same mapping.
        contentValues.put("user_id", Long.valueOf(reactionEventType.creationTime));
        contentValues.put("languages_id", Long.valueOf(reactionEventType.updateTime));
        // Stays -1 when insert throws; SQLiteDatabase.insert also returns -1 by itself when the
        // row can't be written.
        long id = -1;
        try {
            id = database.insert("reactioneventtype", null, contentValues);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return id;
    }

    /**
     * Wraps insert in its own transaction; because insert catches its own exceptions, a failed
     * insert still reaches setTransactionSuccessful and returns -1.
     */
    public long insertInTransaction(IngestedEntry reactionEventType) {
        DatabaseUpgrader.beginTransaction(database);
        long id = -1;
        try {
            id = insert(reactionEventType);
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs in finally, so the transaction opened above is always ended, whether or not
            // insert threw.
            database.endTransaction();
        }
        return id;
    }

    /**
     * True only when at least one row with this _id was removed; an unknown id or a caught
     * exception gives false.
     */
    public boolean deleteById(long id) {
        boolean result = false;
        try {
            if (database.delete("reactioneventtype", "_id=" + id, null) > 0) {
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Removes every row owned by the session user and marks the transaction successful, so the
     * caller must already hold an open transaction and end it; without one,
     * setTransactionSuccessful throws IllegalStateException, which is caught and logged here.
     */
    public boolean deleteAllForUser() {
        boolean result = false;
        try {
            if (database.delete("reactioneventtype", "user_id=" + this.session.id, null) > 0) {
                result = true;
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public IngestedEntry findByUuid(String uuid) {
        // The uuid is bound as a query argument, while the session id is concatenated into the
        // clause; only the first matching row is used, and null is returned when none of the
        // session user's rows has this uuid.
        Cursor cursor = database.query(true, "reactioneventtype", new String[]{"_id", "uuid", "lastmodified", "syncstatus", "deleted", "isarchived", "isselected", "issymptom", "lastanalysis", "name", "position", "reportcount", "quantitymeasure", "user_id", "languages_id"}, "uuid=? AND user_id=" + this.session.id, new String[]{String.valueOf(uuid)}, null, null, null, null);
        IngestedEntry reactionEventType = null;
        // The caller's uuid argument, not the column value, is passed to the constructor.
        String str = uuid;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                long id = cursor.getLong(cursor.getColumnIndex("_id"));
                long lastModified = cursor.getLong(cursor.getColumnIndex("lastmodified"));
                int revision = cursor.getInt(cursor.getColumnIndex("syncstatus"));
                boolean isFactory = false;
                boolean deleted = cursor.getInt(cursor.getColumnIndex("deleted")) != 0;
                boolean isFactory2 = cursor.getInt(cursor.getColumnIndex("isarchived")) != 0;
                boolean isItem = cursor.getInt(cursor.getColumnIndex("isselected")) != 0;
                boolean isSymptom = cursor.getInt(cursor.getColumnIndex("issymptom")) != 0;
                // The local named isFactory carries lastanalysis into the isLocked slot, while
                // isFactory2 carries isarchived into the isFactory slot.
                if (cursor.getInt(cursor.getColumnIndex("lastanalysis")) != 0) {
                    isFactory = true;
                }
                reactionEventType = new IngestedEntry(id, new Date(lastModified), revision, deleted, str, isFactory2, isItem, isSymptom, isFactory, cursor.getString(cursor.getColumnIndex("name")), cursor.getInt(cursor.getColumnIndex("position")), cursor.getInt(cursor.getColumnIndex("reportcount")), cursor.getLong(cursor.getColumnIndex("user_id")), cursor.getLong(cursor.getColumnIndex("languages_id")), cursor.getString(cursor.getColumnIndex("quantitymeasure")));
            }
            cursor.close();
        }
        return reactionEventType;
    }

    /**
     * Reads only id and lastModified and stamps the session owner, which is enough to find a
     * matching local row with findByUuid before the full parse.
     */
    private IngestedEntry parseJsonHeader(JSONObject item) throws JSONException {
        IngestedEntry header = new IngestedEntry();
        header.uuid = item.getString("id");
        header.lastModified = new Date(item.getLong("lastModified"));
        header.creationTime = this.session.id;
        return header;
    }

    /**
     * Rows flagged deleted are excluded, so this returns null both for an unknown id and for a
     * soft-deleted one.
     */
    public IngestedEntry findActiveById(long id) {
        Cursor cursor = database.query(true, "reactioneventtype", new String[]{"_id", "uuid", "lastmodified", "syncstatus", "deleted", "isarchived", "isselected", "issymptom", "lastanalysis", "name", "position", "reportcount", "quantitymeasure", "user_id", "languages_id"}, "_id=" + id + " AND deleted=0", null, null, null, null, null);
        IngestedEntry reactionEventType = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                long id2 = cursor.getLong(cursor.getColumnIndex("_id"));
                String uuid = cursor.getString(cursor.getColumnIndex("uuid"));
                long lastModified = cursor.getLong(cursor.getColumnIndex("lastmodified"));
                int revision = cursor.getInt(cursor.getColumnIndex("syncstatus"));
                boolean isFactory = false;
                boolean deleted = cursor.getInt(cursor.getColumnIndex("deleted")) != 0;
                boolean isFactory2 = cursor.getInt(cursor.getColumnIndex("isarchived")) != 0;
                boolean isItem = cursor.getInt(cursor.getColumnIndex("isselected")) != 0;
                boolean isSymptom = cursor.getInt(cursor.getColumnIndex("issymptom")) != 0;
                if (cursor.getInt(cursor.getColumnIndex("lastanalysis")) != 0) {
                    isFactory = true;
                }
                reactionEventType = new IngestedEntry(id2, new Date(lastModified), revision, deleted, uuid, isFactory2, isItem, isSymptom, isFactory, cursor.getString(cursor.getColumnIndex("name")), cursor.getInt(cursor.getColumnIndex("position")), cursor.getInt(cursor.getColumnIndex("reportcount")), cursor.getLong(cursor.getColumnIndex("user_id")), cursor.getLong(cursor.getColumnIndex("languages_id")), cursor.getString(cursor.getColumnIndex("quantitymeasure")));
            }
            cursor.close();
        }
        return reactionEventType;
    }

    /**
     * With markDirty set, the passed entry itself is changed: lastModified becomes now and
     * revision 0, so the row is picked up by getUnsyncedJson; with markDirty false, the entry is
     * written exactly as given.
     */
    public boolean markDirtyAndUpdate(IngestedEntry reactionEventType, boolean markDirty) {
        if (markDirty) {
            reactionEventType.lastModified = new Date();
            reactionEventType.revision = 0;
        }
        return updateRecord(reactionEventType);
    }

    /**
     * Same transaction wrapping as insertInTransaction; an update that matches no row returns
     * false but still ends with the transaction marked successful.
     */
    public boolean updateInTransaction(IngestedEntry reactionEventType, boolean markDirty) {
        DatabaseUpgrader.beginTransaction(database);
        boolean result = false;
        try {
            result = markDirtyAndUpdate(reactionEventType, markDirty);
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
        }
        return result;
    }

    @Override
    public long insertRecord(BaseRecord record) throws JSONException {
        return insert(parseJson(record.json));
    }

    @Override
    public boolean mergeRecord(BaseRecord localReactionEventType, BaseRecord remoteReactionEventType) throws JSONException {
        long existingId = localReactionEventType.id;
        BaseRecord reactionEventType = parseJson(remoteReactionEventType.json);
        if (reactionEventType != null) {
            deleteById(localReactionEventType.id);
            reactionEventType.revision = 1;
            // The new row gets a fresh _id, which is why the old id is kept in existingId for the
            // updates below.
            reactionEventType.id = insert(reactionEventType);
            // Point rows that referenced the old local id at the newly inserted one
            DatabaseUpgrader.database.execSQL("UPDATE reaction SET reactioneventtype_id=" + reactionEventType.id + " WHERE reactioneventtype_id=" + existingId);
            DatabaseUpgrader.database.execSQL("UPDATE analysisconfig SET reactioneventtype_id=" + reactionEventType.id + " WHERE reactioneventtype_id=" + existingId);
        }
        return true;
    }

    @Override
    public boolean updateRecord(BaseRecord record) {
        IngestedEntry reactionEventType = (IngestedEntry) record;
        ContentValues contentValues = new ContentValues();
        contentValues.put("uuid", reactionEventType.uuid);
        contentValues.put("lastmodified", Long.valueOf(reactionEventType.lastModified.getTime()));
        contentValues.put("syncstatus", Integer.valueOf(reactionEventType.revision));
        contentValues.put("deleted", Boolean.valueOf(reactionEventType.deleted));
        contentValues.put("isarchived", Boolean.valueOf(reactionEventType.isFactory));
        contentValues.put("isselected", Boolean.valueOf(reactionEventType.isItem));
        contentValues.put("issymptom", Boolean.valueOf(reactionEventType.isSymptom));
        contentValues.put("lastanalysis", Boolean.valueOf(reactionEventType.isLocked));
        contentValues.put("name", reactionEventType.name);
        contentValues.put("position", Integer.valueOf(reactionEventType.position));
        contentValues.put("reportcount", Integer.valueOf(reactionEventType.rank));
        contentValues.put("quantitymeasure", reactionEventType.details);
        contentValues.put("user_id", Long.valueOf(reactionEventType.creationTime));
        contentValues.put("languages_id", Long.valueOf(reactionEventType.updateTime));
        boolean result = false;
        try {
            if (database.update("reactioneventtype", contentValues, "_id=" + reactionEventType.id, null) > 0) {
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public ArrayList parseList(JSONObject response) {
        ArrayList<BaseRecord> arrayList = new ArrayList<>();
        try {
            JSONArray ingestedEntriesArray = response.getJSONArray("objects");
            for (int i = 0; i < ingestedEntriesArray.length(); i++) {
                JSONObject json = (JSONObject) ingestedEntriesArray.get(i);
                BaseRecord entry = parseJsonHeader(json);
                if (entry != null) {
                    entry.json = json;
                    arrayList.add(entry);
                }
            }
        } catch (JSONException e) {
        }
        return arrayList;
    }

    /**
     * Returns false when the name matches one of the three listed names, ignoring case, or the
     * uuid matches the listed one; for example, "energy" gives false and "Headache" gives true.
     */
    private boolean isEditable(String clearName, String uuid) {
        if (clearName.equalsIgnoreCase("Bowel Movement") || clearName.equalsIgnoreCase("Sleep Quality") || clearName.equalsIgnoreCase("Energy") || uuid.equalsIgnoreCase("dd1d0031-d558-47a0-a4c5-f6a6fa545fb8")) {
            return false;
        }
        return true;
    }

    /**
     * Collects the session user's rows with syncstatus 0, that is those marked dirty, serializes
     * each with toJson, and skips any that give null; the array is empty when nothing is pending.
     */
    public JSONArray getUnsyncedJson() {
        ArrayList<IngestedEntry> reactionEventTypeList = findWhere("syncstatus = 0 AND user_id=" + this.session.id);
        JSONArray jsonArray = new JSONArray();
        Iterator it = reactionEventTypeList.iterator();
        while (it.hasNext()) {
            JSONObject json = ((IngestedEntry) it.next()).toJson();
            if (json != null) {
                jsonArray.put(json);
            }
        }
        return jsonArray;
    }

    @Override
    public ArrayList parseSuccessList(JSONObject response) {
        ArrayList<BaseRecord> arrayList = new ArrayList<>();
        try {
            JSONArray ingestedEntriesArray = response.getJSONArray("success");
            for (int i = 0; i < ingestedEntriesArray.length(); i++) {
                arrayList.add(parseJsonHeader((JSONObject) ingestedEntriesArray.get(i)));
            }
        } catch (JSONException e) {
        }
        return arrayList;
    }
}
