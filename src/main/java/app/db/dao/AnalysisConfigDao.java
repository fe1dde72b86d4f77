/*
 * Stores analysis filter settings in the analysisconfig table and exchanges them with a sync peer
 * as JSON. Local reads and writes map each AnalysisFilter field to one column, and findWhere and
 * queryFirst both use readRow to turn rows back into objects. For sync, parseList and
 * parseSuccessList read only the id and lastModified of incoming objects. insertRecord or
 * mergeRecord later build full records from the attached JSON through fromJson. The syncstatus
 * column is the sync flag: local touched saves and getOrCreate write 0, which getUnsynced picks
 * up, while records built from remote JSON get 1. The session id scopes uuid lookups, user
 * deletes, unsynced reads and imported records to one user.
 */
package app.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import app.db.DatabaseUpgrader;
import app.model.AnalysisFilter;
import app.model.BaseRecord;
import app.model.IngestedRef;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnalysisConfigDao implements SyncDataSource {
    /**
     * Created on first use by fromJson or getOrCreate and then reused to resolve symptom types by
     * uuid or id.
     */
    private ReactionEventTypeDao symptomTypeDao = null;
    private SQLiteDatabase database;
    /**
     * Its id is the user that every session-scoped query and every imported record is tied to.
     */
    private IngestedRef session;

    public AnalysisConfigDao(SQLiteDatabase database, IngestedRef session) {
        this.database = database;
        this.session = session;
    }

    /**
     * Reads only the header fields, leaving the rest of the object for fromJson. A missing id or
     * lastModified throws JSONException.
     */
    private AnalysisFilter parseHeader(JSONObject json) throws JSONException {
        AnalysisFilter analysisFilter = new AnalysisFilter();
        analysisFilter.uuid = json.getString("id");
        analysisFilter.lastModified = new Date(json.getLong("lastModified"));
        return analysisFilter;
    }

    public long insertWithTransaction(AnalysisFilter analysisFilter) {
        long id = -1L;
        // If insertRow throws, setTransactionSuccessful is skipped and endTransaction rolls back.
        // insertRow catches its own errors and returns -1, so a failed insert still commits and
        // this method returns -1.
        DatabaseUpgrader.beginTransaction(this.database);
        try {
            id = this.insertRow(analysisFilter);
            this.database.setTransactionSuccessful();
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        finally {
            this.database.endTransaction();
        }
        return id;
    }

    public ArrayList findWhere(String selection) {
        ArrayList arrayList = new ArrayList();
        String[] columns = new String[]{"_id", "lastmodified", "syncstatus", "deleted", "uuid", "foodtype", "resultlisttype",
                "useintensity", "analysiswindow", "startanalysisdate", "endanalysisdate", "usedaterange",
                "intensitythreshold", "greaterThan", "periodpreset", "confidencesetting", "binaryscope", "user_id",
                "reactioneventtype_id"};
        // The first argument asks for DISTINCT rows. The selection goes after WHERE as given, so
        // callers may append clauses such as ORDER BY, as getOrCreate does.
        Cursor cursor = this.database.query(true, "analysisconfig", columns, selection, null, null, null, null, null);
        if(cursor != null) {
            if(cursor.moveToFirst()) {
                // Walks every row by count. An empty result or a null cursor yields an empty list.
                for(int i = 0; i < cursor.getCount(); ++i) {
                    arrayList.add(this.readRow(cursor));
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
        return arrayList;
    }

    public long insertRow(BaseRecord baseRecord) {
        if(baseRecord == null) {
            return -1L;
        }
        // Uses the same column mapping as updateRecord, so change both together. filterId is
        // stored as user_id and symptomId as reactioneventtype_id.
        AnalysisFilter analysisFilter = (AnalysisFilter)baseRecord;
        ContentValues contentValues = new ContentValues();
        contentValues.put("lastmodified", analysisFilter.lastModified.getTime());
        contentValues.put("syncstatus", analysisFilter.revision);
        contentValues.put("deleted", analysisFilter.deleted);
        contentValues.put("uuid", analysisFilter.uuid);
        contentValues.put("foodtype", analysisFilter.analysisType);
        contentValues.put("resultlisttype", analysisFilter.sortOrder);
        contentValues.put("useintensity", analysisFilter.useIntensity);
        contentValues.put("analysiswindow", analysisFilter.analysisWindow);
        contentValues.put("startanalysisdate", analysisFilter.startAnalysisDate);
        contentValues.put("endanalysisdate", analysisFilter.endAnalysisDate);
        contentValues.put("usedaterange", analysisFilter.useDateRange);
        contentValues.put("intensitythreshold", analysisFilter.intensityThreshold);
        contentValues.put("greaterThan", analysisFilter.greaterThan);
        contentValues.put("periodpreset", analysisFilter.periodPreset);
        contentValues.put("confidencesetting", analysisFilter.confidenceSetting);
        contentValues.put("binaryscope", analysisFilter.rangeType);
        contentValues.put("user_id", analysisFilter.filterId);
        contentValues.put("reactioneventtype_id", analysisFilter.symptomId);
        try {
            // SQLiteDatabase.insert itself returns -1 when the insert fails, and the catch covers
            // anything thrown.
            return this.database.insert("analysisconfig", null, contentValues);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        return -1L;
    }

    public boolean deleteById(long id) {
        boolean z = true;
        try {
            // Returns true only when at least one row was removed. A missing id or an exception
            // gives false.
            if(this.database.delete("analysisconfig", "_id=" + id, null) > 0) {
                return z;
            }
            z = false;
        }
        catch(Exception e) {
            e.printStackTrace();
            z = false;
        }
        return z;
    }

    public boolean deleteForUser() {
        boolean z = true;
        try {
            // Removes every filter belonging to the session user.
            if(this.database.delete("analysisconfig", "user_id=" + this.session.id, null) > 0) {
                return z;
            }
            z = false;
        }
        catch(Exception e) {
            e.printStackTrace();
            z = false;
        }
        return z;
    }

    @Override
    public boolean updateRecord(BaseRecord baseRecord) {
        AnalysisFilter analysisFilter = (AnalysisFilter)baseRecord;
        ContentValues contentValues = new ContentValues();
        contentValues.put("lastmodified", analysisFilter.lastModified.getTime());
        contentValues.put("syncstatus", analysisFilter.revision);
        contentValues.put("deleted", analysisFilter.deleted);
        contentValues.put("uuid", analysisFilter.uuid);
        contentValues.put("foodtype", analysisFilter.analysisType);
        contentValues.put("resultlisttype", analysisFilter.sortOrder);
        contentValues.put("useintensity", analysisFilter.useIntensity);
        contentValues.put("analysiswindow", analysisFilter.analysisWindow);
        contentValues.put("startanalysisdate", analysisFilter.startAnalysisDate);
        contentValues.put("endanalysisdate", analysisFilter.endAnalysisDate);
        contentValues.put("usedaterange", analysisFilter.useDateRange);
        contentValues.put("intensitythreshold", analysisFilter.intensityThreshold);
        contentValues.put("greaterThan", analysisFilter.greaterThan);
        contentValues.put("periodpreset", analysisFilter.periodPreset);
        contentValues.put("confidencesetting", analysisFilter.confidenceSetting);
        contentValues.put("binaryscope", analysisFilter.rangeType);
        contentValues.put("user_id", analysisFilter.filterId);
        contentValues.put("reactioneventtype_id", analysisFilter.symptomId);
        boolean z = true;
        try {
            // Matches on id alone and overwrites uuid and user_id from the object. If no row has
            // that id, it returns false and nothing is inserted.
            if(this.database.update("analysisconfig", contentValues, "_id=" + analysisFilter.id, null) > 0) {
                return z;
            }
            z = false;
        }
        catch(Exception e) {
            e.printStackTrace();
            z = false;
        }
        return z;
    }

    private AnalysisFilter readRow(Cursor cursor) {
        // Columns are looked up by name, so the select list order does not matter. Boolean columns
        // are read as nonzero ints.
        AnalysisFilter analysisFilter = new AnalysisFilter(cursor.getLong(cursor.getColumnIndex("_id")), new Date(cursor.getLong(cursor.getColumnIndex("lastmodified"))), cursor.getInt(cursor.getColumnIndex("syncstatus")), cursor.getInt(cursor.getColumnIndex("deleted")) != 0, cursor.getString(cursor.getColumnIndex("uuid")), cursor.getInt(cursor.getColumnIndex("foodtype")), cursor.getInt(cursor.getColumnIndex("resultlisttype")), cursor.getInt(cursor.getColumnIndex("useintensity")) != 0, cursor.getInt(cursor.getColumnIndex("analysiswindow")), cursor.getLong(cursor.getColumnIndex("startanalysisdate")), cursor.getLong(cursor.getColumnIndex("endanalysisdate")), cursor.getInt(cursor.getColumnIndex("usedaterange")) != 0, cursor.getInt(cursor.getColumnIndex("intensitythreshold")), cursor.getInt(cursor.getColumnIndex("periodpreset")), cursor.getInt(cursor.getColumnIndex("confidencesetting")), cursor.getInt(cursor.getColumnIndex("binaryscope")), cursor.getInt(cursor.getColumnIndex("greaterThan")) != 0, cursor.getLong(cursor.getColumnIndex("user_id")), cursor.getLong(cursor.getColumnIndex("reactioneventtype_id")));
        return analysisFilter;
    }

    private AnalysisFilter queryFirst(String selection) {
        String[] columns = new String[]{"_id", "lastmodified", "syncstatus", "deleted", "uuid", "foodtype", "resultlisttype",
                "useintensity", "analysiswindow", "startanalysisdate", "endanalysisdate", "usedaterange",
                "intensitythreshold", "greaterThan", "periodpreset", "confidencesetting", "binaryscope", "user_id",
                "reactioneventtype_id"};
        AnalysisFilter found;
        AnalysisFilter analysisFilter = null;
        // Only the first row is read, and no match gives null.
        Cursor cursor = this.database.query(true, "analysisconfig", columns, selection, null, null, null, null, null);
        if(cursor != null) {
            if(cursor.moveToFirst()) {
                found = this.readRow(cursor);
            }
            else {
                found = null;
            }
            cursor.close();
            analysisFilter = found;
        }
        return analysisFilter;
    }

    private AnalysisFilter fromJson(JSONObject json) throws JSONException {
        AnalysisFilter analysisFilter = new AnalysisFilter();
        if(this.symptomTypeDao == null) {
            this.symptomTypeDao = new ReactionEventTypeDao(DatabaseUpgrader.database, this.session);
        }
        analysisFilter.uuid = json.getString("id");
        analysisFilter.lastModified = new Date(json.getLong("lastModified"));
        analysisFilter.deleted = json.getBoolean("deleted");
        // Revision 1 marks the record as synced, so getUnsynced will not send it back.
        analysisFilter.revision = 1;
        String symptomUuid = json.getString("symptom");
        // A symptom of "-1" means no specific symptom and is kept as id -1. Any other uuid is
        // resolved to the local symptom type id, and an unknown uuid leaves symptomId as the new
        // filter holds it.
        if(symptomUuid.equalsIgnoreCase("-1")) {
            analysisFilter.symptomId = -1;
        }
        else if(symptomUuid != null) {
            BaseRecord baseRecord = this.symptomTypeDao.findByUuid(symptomUuid);
            if(baseRecord != null) {
                analysisFilter.symptomId = baseRecord.id;
            }
        }
        analysisFilter.analysisWindow = json.getInt("analysisWindow");
        analysisFilter.confidenceSetting = json.getInt("confidenceSetting");
        analysisFilter.greaterThan = json.getBoolean("greaterThan");
        analysisFilter.intensityThreshold = json.getInt("intensityThreshold");
        analysisFilter.startAnalysisDate = json.getLong("startAnalysisDate");
        analysisFilter.endAnalysisDate = json.getLong("endAnalysisDate");
        analysisFilter.useDateRange = json.getBoolean("useDateRange");
        analysisFilter.useIntensity = json.getBoolean("useIntensity");
        analysisFilter.periodPreset = json.getInt("periodPreset");
        // The owner always comes from the session, not from the JSON.
        analysisFilter.filterId = this.session.id;
        return analysisFilter;
    }

    public boolean saveWithTransaction(AnalysisFilter analysisFilter, boolean touch) {
        boolean saved = false;
        DatabaseUpgrader.beginTransaction(this.database);
        try {
            // Follows the same commit rule as insertWithTransaction: only an exception rolls back,
            // and a false result still commits.
            saved = this.save(analysisFilter, touch);
            this.database.setTransactionSuccessful();
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        finally {
            this.database.endTransaction();
        }
        return saved;
    }

    @Override
    public BaseRecord findByUuid(String uuid) {
        // sqlEscapeString quotes the uuid inside the SQL text, and only the session user's rows
        // can match.
        return this.queryFirst("uuid=" + DatabaseUtils.sqlEscapeString(uuid) + " AND user_id=" + this.session.id);
    }

    public boolean save(AnalysisFilter analysisFilter, boolean touch) {
        // A local change is stamped now and marked as not yet synced
        if(touch) {
            analysisFilter.lastModified = new Date();
            analysisFilter.revision = 0;
        }
        // Updates by id and never inserts, so the filter must already have a row.
        return this.updateRecord(((BaseRecord)analysisFilter));
    }

    public AnalysisFilter getOrCreate(long symptomId, long userId) {
        // The ORDER BY inside the selection puts the most recently modified filter for this user
        // and symptom first, and only that one is returned.
        String selection = "user_id=" + userId + " AND reactioneventtype_id=" + symptomId + " ORDER BY lastmodified DESC";
        ArrayList filters = this.findWhere(selection);
        if(filters.size() > 0) {
            return (AnalysisFilter) filters.get(0);
        }
        // Default date range: 1 February 2019 up to the end of today
        Calendar start = Calendar.getInstance();
        // Calendar field numbers: 1 is YEAR, 2 is MONTH (zero-based, so 1 is February), 5 is
        // DAY_OF_MONTH, 11 is HOUR_OF_DAY, 12 is MINUTE and 13 is SECOND. Milliseconds keep the
        // current value.
        start.set(1, 2019);
        start.set(2, 1);
        start.set(5, 1);
        start.set(11, 0);
        start.set(12, 0);
        start.set(13, 0);
        Date startDate = start.getTime();
        Calendar end = Calendar.getInstance();
        // Only the time of day changes, so the end is today at 23:59:59 plus the current
        // milliseconds.
        end.set(11, 23);
        end.set(12, 59);
        end.set(13, 59);
        Date endDate = end.getTime();
        String uuid = null;
        // Symptom -1 has no type to borrow a uuid from, so a random one is made. Otherwise the
        // filter reuses the symptom type's uuid, and uuid stays null if no active type has that
        // id.
        if(symptomId == -1) {
            uuid = UUID.randomUUID().toString();
        }
        else {
            if(this.symptomTypeDao == null) {
                this.symptomTypeDao = new ReactionEventTypeDao(DatabaseUpgrader.database, this.session);
            }
            BaseRecord symptomType = this.symptomTypeDao.findActiveById(symptomId);
            if(symptomType != null) {
                uuid = symptomType.uuid;
            }
        }
        // A default filter starts unsynced (revision 0) with a zero lastModified.
        AnalysisFilter analysisFilter = new AnalysisFilter(-1, new Date(0), 0, false, uuid, -1, -1, true, 24, startDate.getTime(), endDate.getTime(), false, 1, 0, 0, 7, Boolean.valueOf(true), userId, symptomId);
        // Read in readRow's argument order, the defaults are foodtype -1, resultlisttype -1,
        // useintensity true, window 24, no date range, threshold 1, periodpreset 0, confidence 0,
        // binaryscope 7 and greaterThan true. The returned object carries the new row id, or -1 if
        // the insert failed.
        analysisFilter.id = this.insertWithTransaction(analysisFilter);
        return analysisFilter;
    }

    public JSONArray getUnsynced() {
        // Picks rows with syncstatus 0 for the session user, and each is serialized with the
        // session for upload.
        String selection = "syncstatus = 0 AND user_id=" + this.session.id;
        ArrayList unsynced = this.findWhere(selection);
        JSONArray array = new JSONArray();
        Iterator it = unsynced.iterator();
        while(true) {
            if(!it.hasNext()) {
                break;
            }
            array.put(((AnalysisFilter) it.next()).toJson(this.session));
        }
        return array;
    }

    @Override
    public ArrayList parseSuccessList(JSONObject json) {
        ArrayList result;
        ArrayList records = new ArrayList();
        try {
            // A JSONException ends parsing early, and the records read up to that point are still
            // returned.
            JSONArray success = json.getJSONArray("success");
            for(int i = 0; i < success.length(); ++i) {
                records.add(this.parseHeader((JSONObject) success.get(i)));
            }
            result = records;
        }
        catch(JSONException e) {
            result = records;
        }
        return result;
    }

    @Override
    public long insertRecord(BaseRecord baseRecord) throws JSONException {
        // Builds the full filter from the JSON that parseList kept on the record, and JSON errors
        // propagate to the caller.
        return this.insertRow(this.fromJson(baseRecord.json));
    }

    @Override
    public boolean mergeRecord(BaseRecord local, BaseRecord remote) throws JSONException {
        // The remote record replaces the local one while keeping the local symptom and user ids.
        // The local row is deleted by id and a new row is inserted, so the row id changes, and the
        // method returns true whatever happens.
        AnalysisFilter analysisFilter = this.fromJson(remote.json);
        if(analysisFilter != null) {
            analysisFilter.symptomId = ((AnalysisFilter)local).symptomId;
            analysisFilter.filterId = ((AnalysisFilter)local).filterId;
            analysisFilter.revision = 1;
            this.deleteById(((AnalysisFilter)local).id);
            analysisFilter.id = this.insertRow(analysisFilter);
        }
        return true;
    }

    @Override
    public ArrayList parseList(JSONObject json) {
        ArrayList result;
        ArrayList records = new ArrayList();
        try {
            JSONArray objects = json.getJSONArray("objects");
            for(int i = 0; i < objects.length(); ++i) {
                JSONObject object = (JSONObject) objects.get(i);
                // Keeps the raw object on each record so insertRecord and mergeRecord can parse
                // the rest later.
                BaseRecord baseRecord = this.parseHeader(object);
                if(baseRecord != null) {
                    baseRecord.json = object;
                    records.add(baseRecord);
                }
            }
            result = records;
        }
        catch(JSONException e) {
            result = records;
        }
        return result;
    }
}
