/*
 * Stores tracked events in the ingestedevent table for the user held in mUserRef, and serves as
 * the SyncDataSource that turns server JSON into local rows. Local edits go through markModified,
 * which resets syncstatus to 0 so that exportUnsynced picks them up; rows built from server data
 * get syncstatus 1. parseList first reduces incoming JSON to stubs that carry the raw object, and
 * insertRecord or mergeRecord later parse it in full with parseEvent. Those paths look up the type
 * by name, write detail rows through IngestedDetailDao and adjust per-item tallies in
 * FavouriteDao, all created lazily on DatabaseUpgrader.database.
 */
package app.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import app.db.DatabaseUpgrader;
import app.model.BaseRecord;
import app.model.EventType;
import app.model.IngestedDetail;
import app.model.IngestedRef;
import app.model.RankedEntry;
import app.model.TrackedEvent;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IngestedEventStore implements SyncDataSource {

    private SQLiteDatabase mDatabase;
    /**
     * Supplies both the user id used in every user filter here and the reference handed to each
     * TrackedEvent that gets built.
     */
    private IngestedRef mUserRef;

    /**
     * This field and the three below stay null until first use and are then created on
     * DatabaseUpgrader.database, not on mDatabase. mDetailJSONStore only parses JSON, while
     * mDetailStore writes and deletes detail rows.
     */
    private EventTypeStore mTypeStore;
    private IngestedDetailDao mDetailStore;
    private IngestedDetailDao mDetailJSONStore;
    private FavouriteDao mTallyStore;

    public IngestedEventStore(SQLiteDatabase database, IngestedRef user) {
        mDatabase = database;
        mUserRef = user;
    }

    /**
     * The deleted=0 filter makes a soft-deleted row return null, just like a missing id. The
     * syncstatus column becomes the event's revision.
     */
    public TrackedEvent findEventById(long _id) {
        Cursor cursor = mDatabase.query(true, "ingestedevent",
                new String[]{"_id", "uuid", "lastmodified", "datetime", "notes", "syncstatus", "deleted",
                        "ingestedeventtype_id", "user_id"},
                "_id=" + _id + " AND deleted=0", null,
                null, null, null, null);
        TrackedEvent mEvent = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                String uuid = cursor.getString(cursor.getColumnIndex("uuid"));
                long lastModified = cursor.getLong(cursor.getColumnIndex("lastmodified"));
                long date = cursor.getLong(cursor.getColumnIndex("datetime"));
                String notes = cursor.getString(cursor.getColumnIndex("notes"));
                int revision = cursor.getInt(cursor.getColumnIndex("syncstatus"));
                boolean deleted = cursor.getInt(cursor.getColumnIndex("deleted")) != 0;
                long refId = cursor.getLong(cursor.getColumnIndex("ingestedeventtype_id"));
                long userId = cursor.getLong(cursor.getColumnIndex("user_id"));
                mEvent = new TrackedEvent(mUserRef, _id, new Date(lastModified), revision, deleted, uuid, new Date(date), notes, refId, userId);
                mEvent.revision = revision;
            }
            cursor.close();
        }
        return mEvent;
    }

    /**
     * A null entity returns -1 without touching the database. Any other entity is cast to
     * TrackedEvent, so it must be one. The result is the new row id, or -1 when the insert fails
     * or throws.
     */
    public long insertEvent(BaseRecord entity) {
        if (entity == null)
            return -1;

        TrackedEvent mEvent = (TrackedEvent) entity;
        ContentValues values = new ContentValues();
        values.put("uuid", mEvent.uuid);
        values.put("lastmodified", mEvent.lastModified.getTime());
        values.put("datetime", mEvent.date.getTime());
        values.put("notes", mEvent.notes);
        values.put("syncstatus", mEvent.revision);
        values.put("deleted", mEvent.deleted);
        values.put("ingestedeventtype_id", mEvent.typeId);
        values.put("user_id", mEvent.sourceId);
        long _id = -1;
        try {
            _id = mDatabase.insert("ingestedevent", null, values);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return _id;
    }

    /**
     * Stamping the current time and revision 0 marks the event as locally changed; exportUnsynced
     * later selects rows whose syncstatus is 0. Returns false when no row has the event's id.
     */
    public boolean markModified(TrackedEvent mEvent) {
        mEvent.lastModified = new Date();
        mEvent.revision = 0;
        return updateRecord(mEvent);
    }

    public boolean updateInTransaction(TrackedEvent mEvent) {
        DatabaseUpgrader.beginTransaction(mDatabase);
        boolean success = false;
        try {
            // updateRecord catches its own exceptions, so a failed update normally still reaches
            // setTransactionSuccessful and returns false. Only exceptions escaping markModified
            // cause a rollback.
            success = markModified(mEvent);
            mDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mDatabase.endTransaction();
        }
        return success;
    }

    /**
     * Same pattern as updateInTransaction: the insert is committed when endTransaction runs, and
     * the result is -1 on failure.
     */
    public long insertInTransaction(TrackedEvent mEvent) {
        DatabaseUpgrader.beginTransaction(mDatabase);
        long _id = -1;
        try {
            _id = insertEvent(mEvent);
            mDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mDatabase.endTransaction();
        }
        return _id;
    }

    /**
     * The SQL is run as given, so its result set must contain all nine columns under exactly these
     * names for the getters below to read them. Unlike findEventById, deleted rows are not
     * filtered out.
     */
    public ArrayList queryRaw(String query) {
        ArrayList<BaseRecord> mEvents = new ArrayList<BaseRecord>();
        String uuid, notes;
        long lastModified, date, typeId, userId;
        int revision;
        boolean deleted;

        Cursor cursor = mDatabase.rawQuery(query, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                for (int i = 0; i < cursor.getCount(); i++) {
                    long _id = cursor.getLong(cursor.getColumnIndex("_id"));
                    lastModified = cursor.getLong(cursor.getColumnIndex("lastmodified"));
                    uuid = cursor.getString(cursor.getColumnIndex("uuid"));
                    date = cursor.getLong(cursor.getColumnIndex("datetime"));
                    notes = cursor.getString(cursor.getColumnIndex("notes"));
                    revision = cursor.getInt(cursor.getColumnIndex("syncstatus"));
                    deleted = cursor.getInt(cursor.getColumnIndex("deleted")) != 0;
                    typeId = cursor.getLong(cursor.getColumnIndex("ingestedeventtype_id"));
                    userId = cursor.getLong(cursor.getColumnIndex("user_id"));
                    BaseRecord mEvent = new TrackedEvent(mUserRef, _id, new Date(lastModified), revision, deleted, uuid, new Date(date), notes, typeId, userId);
                    mEvent.revision = revision;
                    mEvents.add(mEvent);
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
        return mEvents;
    }

    /**
     * Returns the _id of the first type whose name matches, ordered by position, and falls back to
     * 1 when none does. It reads mTypeStore without creating it, so parseEvent must initialise
     * that field before calling this.
     */
    private long findTypeIdByName(String name) {
        EventTypeStore mTypes = mTypeStore;
        // sqlEscapeString quotes the name and doubles any single quotes, so a name such as O'Brien
        // still forms a valid literal.
        String query = "name=" + DatabaseUtils.sqlEscapeString(name);
        ArrayList events = mTypes.queryTypesByPosition(query);
        return events.size() > 0 ? ((EventType) events.get(0)).recordId : 1;
    }

    /**
     * Removes the row outright instead of setting deleted, and leaves its detail rows alone;
     * deleteContents removes those separately.
     */
    public boolean deleteById(long _id) {
        boolean success = false;
        try {
            int count = mDatabase.delete("ingestedevent", "_id=" + _id, null);
            if (count > 0)
                success = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return success;
    }

    /**
     * Removes every event row whose user_id equals mUserRef.id, and returns true only when at
     * least one row went.
     */
    public boolean deleteAllForUser() {
        boolean success = false;
        try {
            int count = mDatabase.delete("ingestedevent", "user_id=" + mUserRef.id, null);
            if (count > 0)
                success = true;
            mDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return success;
    }

    /**
     * The uuid is escaped and quoted. Soft-deleted rows are still returned, because no deleted
     * filter is applied. The id argument is reused as the event's uuid.
     */
    @Override
    public TrackedEvent findByUuid(String id) {
        Cursor cursor = mDatabase.query(true, "ingestedevent",
                new String[]{"_id", "uuid", "lastmodified", "datetime", "notes", "syncstatus", "deleted",
                        "ingestedeventtype_id", "user_id"},
                "uuid=" + DatabaseUtils.sqlEscapeString(String.valueOf(id)), null,
                null, null, null, null);
        long _id;
        String notes;
        long lastModified, date, typeId, userId;
        int revision;
        boolean deleted;
        TrackedEvent mEvent = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                _id = cursor.getLong(cursor.getColumnIndex("_id"));
                lastModified = cursor.getLong(cursor.getColumnIndex("lastmodified"));
                date = cursor.getLong(cursor.getColumnIndex("datetime"));
                notes = cursor.getString(cursor.getColumnIndex("notes"));
                revision = cursor.getInt(cursor.getColumnIndex("syncstatus"));
                deleted = cursor.getInt(cursor.getColumnIndex("deleted")) != 0;
                typeId = cursor.getLong(cursor.getColumnIndex("ingestedeventtype_id"));
                userId = cursor.getLong(cursor.getColumnIndex("user_id"));
                mEvent = new TrackedEvent(mUserRef, _id, new Date(lastModified), revision, deleted, id, new Date(date), notes, typeId, userId);
                mEvent.revision = revision;
            }
            cursor.close();
        }
        return mEvent;
    }

    /**
     * query is a raw WHERE clause for the ingestedevent table, with distinct rows and no ordering;
     * it may match deleted rows, and an empty result gives an empty list.
     */
    public ArrayList queryWhere(String query) {
        ArrayList<BaseRecord> mEvents = new ArrayList<BaseRecord>();
        String uuid, notes;
        long _id, lastModified, date, typeId, userId;
        int revision;
        boolean deleted;

        Cursor cursor = mDatabase.query(true, "ingestedevent",
                new String[]{"_id", "uuid", "lastmodified", "datetime", "notes", "syncstatus", "deleted",
                        "ingestedeventtype_id", "user_id"},
                query, null, null, null, null, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                for (int i = 0; i < cursor.getCount(); i++) {
                    _id = cursor.getLong(cursor.getColumnIndex("_id"));
                    lastModified = cursor.getLong(cursor.getColumnIndex("lastmodified"));
                    uuid = cursor.getString(cursor.getColumnIndex("uuid"));
                    date = cursor.getLong(cursor.getColumnIndex("datetime"));
                    notes = cursor.getString(cursor.getColumnIndex("notes"));
                    revision = cursor.getInt(cursor.getColumnIndex("syncstatus"));
                    deleted = cursor.getInt(cursor.getColumnIndex("deleted")) != 0;
                    typeId = cursor.getLong(cursor.getColumnIndex("ingestedeventtype_id"));
                    userId = cursor.getLong(cursor.getColumnIndex("user_id"));
                    BaseRecord mEvent = new TrackedEvent(mUserRef, _id, new Date(lastModified), revision, deleted, uuid, new Date(date), notes, typeId, userId);
                    mEvent.revision = revision;
                    mEvents.add(mEvent);
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
        return mEvents;
    }

    /**
     * An empty clause becomes just deleted=0; for example "user_id=3" becomes "user_id=3 AND
     * deleted=0".
     */
    public ArrayList queryActiveWhere(String query) {
        String condition;
        if (query.length() == 0) {
            condition = "deleted=0";
        } else {
            condition = query + " AND deleted=0";
        }
        return queryWhere(condition);
    }

    @Override
    public boolean updateRecord(BaseRecord entity) {
        boolean success = false;
        TrackedEvent mEvent = (TrackedEvent) entity;
        ContentValues values = new ContentValues();
        values.put("uuid", mEvent.uuid);
        values.put("lastmodified", mEvent.lastModified.getTime());
        values.put("datetime", mEvent.date.getTime());
        values.put("notes", mEvent.notes);
        values.put("syncstatus", mEvent.revision);
        values.put("deleted", mEvent.deleted);
        values.put("ingestedeventtype_id", mEvent.typeId);
        values.put("user_id", mEvent.sourceId);
        try {
            int count = mDatabase.update("ingestedevent", values, "_id=" + mEvent.id, null);
            if (count > 0)
                success = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return success;
    }

    /**
     * Keeps only the id and lastModified keys, enough to match and compare a server object with a
     * local row; getString or getLong throws if either key is missing.
     */
    private TrackedEvent parseSyncStub(JSONObject obj) throws JSONException {
        TrackedEvent mEvent = new TrackedEvent(mUserRef);
        mEvent.uuid = obj.getString("id");
        mEvent.lastModified = new Date(obj.getLong("lastModified"));
        return mEvent;
    }

    /**
     * Uuids of null or "-1" are skipped, which covers the synthetic duration detail that
     * saveContents stores with uuid "-1". Only a tally with totalcount above zero matches the
     * filter. An increment bumps rank, a decrement lowers it but never below 0, and a decrement
     * with no matching tally does nothing.
     */
    private void adjustTally(String uuid, boolean increment, long typeId) {
        if (uuid == null || uuid.equalsIgnoreCase("-1")) return;
        if (mTallyStore == null)
            mTallyStore = new FavouriteDao(DatabaseUpgrader.database, mUserRef);
        FavouriteDao mTalleys = mTallyStore;
        String query = "ingesteduuid=" + DatabaseUtils.sqlEscapeString(uuid) + " AND " +
                "ingestedeventtype_id=" + typeId + " AND " +
                "user_id=" + mUserRef.id + " AND " +
                "totalcount>0";
        ArrayList tallies = mTalleys.queryFavourites(query);
        if (tallies.size() > 0) {
            RankedEntry tally = (RankedEntry) tallies.get(0);
            if (increment)
                tally.rank++;
            else if (tally.rank > 0)
                tally.rank--;
            mTalleys.updateFavourite(tally);
        } else if (increment) {
            // With no existing tally, an increment creates one for this uuid, type and user; its
            // record id is replaced by the value the insert returns.
            RankedEntry tally = new RankedEntry(-1, 1, uuid, typeId, mUserRef.id);
            tally.recordId = mTalleys.insertFavouriteWithTransaction(tally);
        }
    }

    public JSONArray exportUnsynced() {
        // Only this user's rows with syncstatus 0 are exported, which are the ones markModified
        // touched or that were inserted with revision 0. Events whose toJson returns null are left
        // out of the array.
        ArrayList<BaseRecord> events = queryWhere("syncstatus = 0 AND user_id=" + mUserRef.id);
        JSONArray array = new JSONArray();
        for (Object o : events) {
            TrackedEvent mEvent = (TrackedEvent) o;
            JSONObject obj = mEvent.toJson();
            if (obj != null)
                array.put(obj);
        }
        return array;
    }

    /**
     * Builds a complete event from a server object. The keys id, lastModified, deleted and type
     * are required and throw JSONException when absent. A null eventTime, content, notes or
     * endTime gives null, and a null intensity gives -1. The revision is set to 1 so the row
     * counts as already synced.
     */
    private TrackedEvent parseEvent(JSONObject obj) throws JSONException {
        TrackedEvent mEvent2 = new TrackedEvent(mUserRef);
        // Must run before findTypeIdByName, which reads mTypeStore without a null check.
        if (mTypeStore == null)
            mTypeStore = new EventTypeStore(DatabaseUpgrader.database);
        mEvent2.uuid = obj.getString("id");
        mEvent2.lastModified = new Date(obj.getLong("lastModified"));
        mEvent2.deleted = obj.getBoolean("deleted");
        mEvent2.date = obj.isNull("eventTime") ? null : new Date(obj.getLong("eventTime"));
        mEvent2.typeId = findTypeIdByName(obj.getString("type"));
        mEvent2.items = obj.isNull("content") ? null : parseContents(obj.getJSONArray("content"));
        mEvent2.notes = obj.isNull("notes") ? null : obj.getString("notes");
        mEvent2.sourceId = mUserRef.id;
        mEvent2.revision = 1;
        mEvent2.intensity = obj.isNull("intensity") ? -1 : obj.getInt("intensity");
        Date date2 = !obj.isNull("endTime") ? new Date(obj.getLong("endTime")) : null;
        mEvent2.endTime = date2;
        return mEvent2;
    }

    @Override
    public ArrayList parseSuccessList(JSONObject obj) {
        ArrayList<BaseRecord> events = new ArrayList<BaseRecord>();
        try {
            JSONArray array = obj.getJSONArray("success");
            for (int i = 0; i < array.length(); i++)
                events.add(parseSyncStub((JSONObject) array.get(i)));
        } catch (JSONException e) {
        }
        return events;
    }

    @Override
    public long insertRecord(BaseRecord entity) throws JSONException {
        TrackedEvent mEvent;
        long _id;
        mEvent = parseEvent(entity.json);
        mEvent.id = _id = insertEvent(mEvent);
        saveContents(mEvent);
        return _id;
    }

    /**
     * Each parsed detail gets the event's row id, is inserted, and raises the tally for its uuid
     * under the event's type. A null item list stores no parsed details, although the extra
     * duration row below may still be added.
     */
    public void saveContents(TrackedEvent mEvent) {
        ArrayList<IngestedDetail> contents = mEvent.items;
        if (contents == null)
            contents = new ArrayList<IngestedDetail>();
        if (mDetailStore == null)
            mDetailStore = new IngestedDetailDao(DatabaseUpgrader.database, mUserRef);
        for (IngestedDetail detail : contents) {
            detail.ingestedEventId = mEvent.id;
            // the duration entry takes its minutes and intensity from the event itself
            if (detail.ingestedUuid.equalsIgnoreCase("ff09015d-0ea0-4345-99b9-5010fd326900")
                    && mEvent.endTime != null && mEvent.date != null) {
                // This needs both endTime and moment set; otherwise the parsed values are kept.
                long durMS = mEvent.endTime.getTime() - mEvent.date.getTime();
                // For the fixed duration uuid, the parsed minutes and intensity are replaced by
                // values taken from the event.
                detail.durationMinutes = (int) durMS / (60 * 1000);
                detail.intensity = mEvent.intensity;
            }
            mDetailStore.insertDetail(detail);
            adjustTally(detail.ingestedUuid, true, mEvent.typeId);
        }
        if (mEvent.endTime != null || mEvent.intensity != -1) {
            // Without an endTime or event time the duration is 0; for example a 45-minute span
            // gives (2,700,000) / 60,000 = 45.
            long durMinutes = mEvent.endTime != null && mEvent.date != null ? (mEvent.endTime.getTime() - mEvent.date.getTime()) / (60 * 1000) : 0;
            // Adds one more detail with uuid "-1" holding the event's duration in minutes and its
            // intensity; adjustTally skips that uuid, so this row never affects a tally.
            IngestedDetail detail = new IngestedDetail(-1, (int) durMinutes, mEvent.intensity, 0, "-1", mEvent.id, null);
            mDetailStore.insertDetail(detail);
        }
    }

    @Override
    public boolean mergeRecord(BaseRecord record, BaseRecord entity) throws JSONException {
        TrackedEvent mEvent = parseEvent(entity.json);
        if (mEvent != null) {
            deleteById(record.id);
            mEvent.revision = 1;
            mEvent.id = insertEvent(mEvent);
            deleteContents((TrackedEvent) record);
            saveContents(mEvent);
        }
        return true;
    }

    /**
     * Each detail row of this event first decrements the tally for its uuid and type, and is then
     * deleted. The event's id and typeId must be those stored with the details.
     */
    public void deleteContents(TrackedEvent mEvent) {
        String query = "ingestedevent_id=" + mEvent.id;
        if (mDetailStore == null)
            mDetailStore = new IngestedDetailDao(DatabaseUpgrader.database, mUserRef);
        IngestedDetailDao mDetails = mDetailStore;
        ArrayList<IngestedDetail> dbDetails = mDetails.queryDetails(query);
        for (IngestedDetail detail : dbDetails) {
            adjustTally(detail.ingestedUuid, false, mEvent.typeId);
            mDetails.deleteDetail(detail.recordId);
        }
    }

    @Override
    public ArrayList parseList(JSONObject obj) {
        ArrayList<BaseRecord> events = new ArrayList<BaseRecord>();
        try {
            JSONArray array = obj.getJSONArray("objects");
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = (JSONObject) array.get(i);
                BaseRecord mEvent = parseSyncStub(o);
                if (mEvent != null) {
                    mEvent.json = o;
                    events.add(mEvent);
                }
            }
        } catch (JSONException e) {
        }
        return events;
    }

    /**
     * Each element goes through IngestedDetailDao.parseDetail in array order. A non-object element
     * throws JSONException, which propagates up through parseEvent.
     */
    private ArrayList parseContents(JSONArray array) throws JSONException {
        ArrayList<IngestedDetail> contents = new ArrayList<IngestedDetail>();
        if (mDetailJSONStore == null)
            mDetailJSONStore = new IngestedDetailDao(DatabaseUpgrader.database, mUserRef);
        for (int i = 0; i < array.length(); i++) {
            IngestedDetail content = mDetailJSONStore.parseDetail(array.getJSONObject(i));
            contents.add(content);
        }
        return contents;
    }
}
