/*
 * Stores and reads ingested-item rows in the SQLite "ingested" table for one session user, and
 * acts as a sync data source for them. Every read maps the same columns into IngestedItem objects.
 * updateMarked and updateById stamp local edits with revision 0, which is the syncstatus value
 * that queryUnsynced selects, while fromJsonFull gives server records revision 1. Before upload,
 * rebuildPending (or isAcyclic) walks each unsynced item depth-first through its base item and
 * ingredient links, filling pendingIds and cycles, and toJsonArray then serializes the pending
 * items with dependencies first. Incoming server data is parsed by parseList and applied through
 * insertRecord or mergeRecord, which also rewrite ingredient links through the link DAO.
 */
package app.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import app.db.DatabaseUpgrader;
import app.model.BaseRecord;
import app.model.IngestedItem;
import app.model.IngestedRef;
import app.model.IngredientLink;
import app.model.SyncStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The walk state lives in instance fields, so getCycles and toJsonArray reflect the most recent
 * rebuildPending call on this instance.
 */
public class IngestedStore implements SyncDataSource {

    /**
     * Link DAO for ingredient links; it stays null until rebuildPending, fromJsonFull or
     * mergeRecord creates it on DatabaseUpgrader.database, so childUuids depends on one of those
     * having run first.
     */
    private IngestedLinkDao linkDao = null;

    private SQLiteDatabase db;

    /**
     * Its uuid is what goes into the user column and scopes every lookup, update and delete that
     * filters on user.
     */
    private IngestedRef session;

    /** UUIDs reached by the depth-first walk over base items and ingredients, in visiting order. */
    private ArrayList pendingIds;

    /** Paths of the walk that ended in a cycle. */
    private ArrayList cycles;

    /** True if the walk found a cycle. */
    private boolean hasCycle;

    /**
     * Only keeps the handle and session; no query runs here, and the walk fields stay null until
     * rebuildPending.
     */
    public IngestedStore(SQLiteDatabase db, IngestedRef session) {
        new HashSet();
        this.db = db;
        this.session = session;
    }

    /**
     * Selects rows with syncstatus 0 that are not factory rows and belong to the session user,
     * oldest modification first; the ORDER BY rides inside the where string because query is
     * passed a null orderBy.
     */
    private ArrayList queryUnsynced() {
        String where = "syncstatus = 0 AND isFactory = 0 AND user = " + DatabaseUtils.sqlEscapeString(String.valueOf(this.session.uuid)) + " ORDER BY lastmodified";
        return query(where, null);
    }

    /**
     * Returns an empty list when rebuildPending has not run or the walk reached nothing.
     */
    private ArrayList loadPendingItems() {
        ArrayList ingestedItems = new ArrayList();
        if (pendingIds == null || pendingIds.size() == 0)
            return ingestedItems;

        // Reversing before deduplicating keeps each UUID at its last visit, so items found deeper
        // in the walk come before the items that reference them. Example: pendingIds [A, B, C, B]
        // reverses to [B, C, B, A] and dedups to [B, C, A].
        ArrayList reversed = new ArrayList(pendingIds);
        Collections.reverse(reversed);
        ArrayList distinct = new ArrayList();
        for (String key : (ArrayList<String>) reversed)
            if (!distinct.contains(key))
                distinct.add(key);

        for (String key : (ArrayList<String>) distinct) {
            // findByUuid is scoped to the session user and may return null; rows whose revision is
            // not 0, such as those written by fromJsonFull with revision 1, are walked but not
            // returned.
            IngestedItem item = (IngestedItem) findByUuid(key);
            if (item != null && item.revision == 0)
                ingestedItems.add(item);
        }
        return ingestedItems;
    }

    /**
     * Returns the first non-deleted row with exactly this name, or null; queryByCondition appends
     * deleted=0 and sorts by name.
     */
    public IngestedItem findByName(String name) {
        String where = "name=" + DatabaseUtils.sqlEscapeString(String.valueOf(name)) + " AND deleted=0";
        ArrayList items = queryByCondition(where);
        if (items.size() > 0)
            return (IngestedItem) items.get(0);
        else
            return null;
    }

    /**
     * Returns the new row id, or -1 when the record is null or the insert fails; a missing uuid is
     * filled with a random UUID on the passed object, so the caller sees the key that was stored.
     */
    public long insertItem(BaseRecord baseRecord) {
        long ok = -1;
        if (baseRecord == null)
            return -1;

        IngestedItem rec = (IngestedItem) baseRecord;
        if (rec.uuid == null)
            rec.uuid = UUID.randomUUID().toString();

        // This field-to-column mapping has to match the one read back in query, findByUuid and
        // queryTable, e.g. category goes to frequency and locale to user; lastModified must be
        // non-null here.
        ContentValues values = new ContentValues();
        values.put("lastmodified", rec.lastModified.getTime());
        values.put("syncstatus", rec.revision);
        values.put("deleted", rec.deleted);
        values.put("uuid", rec.uuid);
        values.put("description", rec.description);
        values.put("frequency", rec.category);
        values.put("iscommonallergen", rec.isCustom);
        values.put("isfactory", rec.notEditable);
        values.put("isitem", rec.notRecipe);
        values.put("name", rec.name);
        values.put("numberofingestedevents", rec.servingCount);
        values.put("suspectcount", rec.rank);
        values.put("barcode", rec.barcode);
        values.put("brand", rec.brand);
        values.put("ingredientcount", rec.ingredientCount);
        values.put("usage", rec.usage);
        values.put("baseitem", rec.baseItemId);
        values.put("ingredientnames", rec.ingredientNames);
        values.put("creationdate", rec.creationDate);
        values.put("isincloud", rec.cloudStatus);
        values.put("accuracyscore", rec.sortOrder);
        values.put("user", rec.locale);
        values.put("dcsub", rec.extraInfo);
        values.put("ingestedcategory_id", rec.category2);
        values.put("languages_id", rec.lastSync);
        // SQLiteDatabase.insert reports a failed insert as -1, and any thrown exception is logged
        // with ok left at -1.
        try {
            ok = this.db.insert("ingested", null, values);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ok;
    }

    /**
     * Returns an empty list when the cursor is null; otherwise one IngestedItem per row in cursor
     * order, and the cursor is closed afterwards.
     */
    public ArrayList query(String where, String orderBy) {
        ArrayList result = new ArrayList();
        Cursor cursor = queryCursor(where, orderBy);
        if (cursor == null)
            return result;

        // moveToFirst is false on an empty result, so the loop is skipped; inside it, moveToNext
        // advances exactly once per counted row.
        if (cursor.moveToFirst()) {
            for (int i = 0; i < cursor.getCount(); i++) {
                long id = cursor.getLong(cursor.getColumnIndex("_id"));
                long lastModified = cursor.getLong(cursor.getColumnIndex("lastmodified"));
                int synced = cursor.getInt(cursor.getColumnIndex("syncstatus"));
                // Integer flags become booleans by treating 0 as false and any other value as
                // true.
                boolean deleted = cursor.getInt(cursor.getColumnIndex("deleted")) == 0 ? false : true;
                String uuid = cursor.getString(cursor.getColumnIndex("uuid"));
                String description = cursor.getString(cursor.getColumnIndex("description"));
                int frequency = cursor.getInt(cursor.getColumnIndex("frequency"));
                boolean isCustom = cursor.getInt(cursor.getColumnIndex("iscommonallergen")) == 0 ? false : true;
                boolean isNotEditable = cursor.getInt(cursor.getColumnIndex("isfactory")) == 0 ? false : true;
                boolean isNotRecipe = cursor.getInt(cursor.getColumnIndex("isitem")) == 0 ? false : true;
                String name = cursor.getString(cursor.getColumnIndex("name"));
                int servingCount = cursor.getInt(cursor.getColumnIndex("numberofingestedevents"));
                int rank = cursor.getInt(cursor.getColumnIndex("suspectcount"));
                String barcode = cursor.getString(cursor.getColumnIndex("barcode"));
                String brand = cursor.getString(cursor.getColumnIndex("brand"));
                int ingredientCount = cursor.getInt(cursor.getColumnIndex("ingredientcount"));
                int usage = cursor.getInt(cursor.getColumnIndex("usage"));
                String baseItemUuid = cursor.getString(cursor.getColumnIndex("baseitem"));
                String ingredients = cursor.getString(cursor.getColumnIndex("ingredientnames"));
                long creationDate = cursor.getLong(cursor.getColumnIndex("creationdate"));
                int cloudStatus = cursor.getInt(cursor.getColumnIndex("isincloud"));
                int sortOrder = cursor.getInt(cursor.getColumnIndex("accuracyscore"));
                String locale = cursor.getString(cursor.getColumnIndex("user"));
                String extra = cursor.getString(cursor.getColumnIndex("dcsub"));
                long category2 = cursor.getLong(cursor.getColumnIndex("ingestedcategory_id"));
                long lastSync = cursor.getLong(cursor.getColumnIndex("languages_id"));

                // The constructor's argument order differs from the column order: category2 and
                // lastSync come before locale and extra.
                IngestedItem ri = new IngestedItem(id, new Date(lastModified), synced, deleted, uuid, description, frequency, isCustom, isNotEditable, isNotRecipe, name, servingCount, rank,
                        barcode, brand, ingredientCount, usage, baseItemUuid, ingredients, creationDate, cloudStatus, sortOrder, category2, lastSync, locale, extra);
                result.add(ri);
                cursor.moveToNext();
            }
        }
        cursor.close();
        return result;
    }

    /**
     * Wraps updateRecord in a transaction; the transaction is marked successful even when no row
     * matched, so the result only tells whether a row changed.
     */
    public boolean updateInTransaction(IngestedItem ingested) {
        boolean ok = false;
        DatabaseUpgrader.beginTransaction(this.db);
        try {
            ok = updateRecord(ingested);
            this.db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // endTransaction commits only if setTransactionSuccessful was reached; an exception
            // before it makes the transaction roll back.
            this.db.endTransaction();
        }
        return ok;
    }

    /**
     * Rebuilds the pending list and checks for cycles in one call.
     *
     * @return true if no cycle was found
     */
    public boolean isAcyclic() {
        rebuildPending();
        return !hasCycle;
    }

    /**
     * Exceptions from db.insert are caught inside insertItem and the transaction still commits
     * with -1; only exceptions raised outside that inner try skip setTransactionSuccessful and
     * roll back.
     */
    public long insertInTransaction(IngestedItem item) {
        long ok = -1;
        DatabaseUpgrader.beginTransaction(this.db);
        try {
            ok = insertItem(item);
            this.db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            this.db.endTransaction();
        }
        return ok;
    }

    /**
     * Starts one walk from this item with an empty path and type 1; results land in the shared
     * walk fields, not in the local list.
     */
    private void collectDependencies(IngestedItem ri) {
        ArrayList arrayList = new ArrayList();
        visit(ri.uuid, arrayList, 1);
    }

    /**
     * Removes every row owned by the session user and returns true if any row went;
     * setTransactionSuccessful here applies to a transaction begun by the caller, and the delete
     * has already run either way.
     */
    public boolean deleteAll() {
        boolean success = false;
        try {
            String cond = "user=?";
            int deleted = this.db.delete("ingested", cond, new String[] {String.valueOf(this.session.uuid)});
            success = deleted > 0;
            this.db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return success;
    }

    /**
     * Depends on rebuildPending or isAcyclic having filled pendingIds first; items whose toJson
     * returns null are left out of the array.
     */
    public JSONArray toJsonArray() {
        ArrayList ingestedItems = loadPendingItems();
        JSONArray jsonArray = new JSONArray();
        for (IngestedItem item : (ArrayList<IngestedItem>) ingestedItems) {
            JSONObject json = item.toJson(this.session);
            if (json != null)
                jsonArray.put(json);
        }
        return jsonArray;
    }

    /**
     * Deletes by primary key alone, with no user clause; true when at least one row was removed.
     */
    public boolean deleteById(long id) {
        boolean success = false;
        try {
            String condition = "_id=" + id;
            int rowsDeleted = this.db.delete("ingested", condition, null);
            success = rowsDeleted > 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return success;
    }

    @Override
    public boolean updateRecord(BaseRecord baseRecord) {
        IngestedItem r = (IngestedItem) baseRecord;
        ContentValues values = new ContentValues();
        values.put("lastmodified", r.lastModified.getTime());
        values.put("syncstatus", r.revision);
        values.put("deleted", r.deleted);
        values.put("uuid", r.uuid);
        values.put("description", r.description);
        values.put("frequency", r.category);
        values.put("iscommonallergen", r.isCustom);
        values.put("isfactory", r.notEditable);
        values.put("isitem", r.notRecipe);
        values.put("name", r.name);
        values.put("numberofingestedevents", r.servingCount);
        values.put("suspectcount", r.rank);
        values.put("barcode", r.barcode);
        values.put("brand", r.brand);
        values.put("ingredientcount", r.ingredientCount);
        values.put("usage", r.usage);
        values.put("baseitem", r.baseItemId);
        values.put("ingredientnames", r.ingredientNames);
        values.put("creationdate", r.creationDate);
        values.put("isincloud", r.cloudStatus);
        values.put("user", r.locale);
        values.put("dcsub", r.extraInfo);
        values.put("ingestedcategory_id", r.category2);
        values.put("languages_id", r.lastSync);

        boolean success = false;
        try {
            String cond = "uuid=? AND user=?";
            int rows = this.db.update("ingested", values, cond, new String[] {String.valueOf(r.uuid), String.valueOf(this.session.uuid)});
            success = rows > 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return success;
    }

    @Override
    public IngestedItem findByUuid(String id) {
        Cursor cursor = this.db.query(true, "ingested", new String[] {"_id", "lastmodified", "syncstatus", "deleted", "uuid", "description", "frequency", "iscommonallergen", "isfactory", "isitem",
                "name", "numberofingestedevents", "suspectcount", "barcode", "brand", "ingredientcount", "usage", "baseitem", "ingredientnames", "creationdate", "isincloud", "accuracyscore",
                "user", "dcsub", "ingestedcategory_id", "languages_id"}, "uuid=? AND user=?", new String[] {String.valueOf(id), String.valueOf(this.session.uuid)}, null, null, "name", null);

        IngestedItem ingestedItem = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                long pkey = cursor.getLong(cursor.getColumnIndex("_id"));
                long lastModified = cursor.getLong(cursor.getColumnIndex("lastmodified"));
                int synced = cursor.getInt(cursor.getColumnIndex("syncstatus"));
                boolean deleted = cursor.getInt(cursor.getColumnIndex("deleted")) == 0 ? false : true;
                String uuid = id;
                String description = cursor.getString(cursor.getColumnIndex("description"));
                int frequency = cursor.getInt(cursor.getColumnIndex("frequency"));
                boolean isCustom = cursor.getInt(cursor.getColumnIndex("iscommonallergen")) == 0 ? false : true;
                boolean isNotEditable = cursor.getInt(cursor.getColumnIndex("isfactory")) == 0 ? false : true;
                boolean isNotRecipe = cursor.getInt(cursor.getColumnIndex("isitem")) == 0 ? false : true;
                String name = cursor.getString(cursor.getColumnIndex("name"));
                int servingCount = cursor.getInt(cursor.getColumnIndex("numberofingestedevents"));
                int rank = cursor.getInt(cursor.getColumnIndex("suspectcount"));
                String barcode = cursor.getString(cursor.getColumnIndex("barcode"));
                String brand = cursor.getString(cursor.getColumnIndex("brand"));
                int ingredientCount = cursor.getInt(cursor.getColumnIndex("ingredientcount"));
                int usage = cursor.getInt(cursor.getColumnIndex("usage"));
                String baseItemUuid = cursor.getString(cursor.getColumnIndex("baseitem"));
                String ingredients = cursor.getString(cursor.getColumnIndex("ingredientnames"));
                long creationDate = cursor.getLong(cursor.getColumnIndex("creationdate"));
                int cloudStatus = cursor.getInt(cursor.getColumnIndex("isincloud"));
                int sortOrder = cursor.getInt(cursor.getColumnIndex("accuracyscore"));
                String locale = cursor.getString(cursor.getColumnIndex("user"));
                String extra = cursor.getString(cursor.getColumnIndex("dcsub"));
                long category2 = cursor.getLong(cursor.getColumnIndex("ingestedcategory_id"));
                long lastSync = cursor.getLong(cursor.getColumnIndex("languages_id"));

                ingestedItem = new IngestedItem(pkey, new Date(lastModified), synced, deleted, uuid, description, frequency, isCustom, isNotEditable, isNotRecipe, name, servingCount, rank, barcode, brand, ingredientCount, usage, baseItemUuid, ingredients, creationDate, cloudStatus, sortOrder, category2, lastSync, locale, extra);
            }
            cursor.close();
        }
        return ingestedItem;
    }

    public ArrayList queryByCondition(String where) {
        return queryByConditionOrdered(where, "name");
    }

    /**
     * An empty condition becomes just deleted=0; otherwise AND deleted=0 is appended, e.g.
     * barcode='123' becomes barcode='123' AND deleted=0. Because AND binds tighter than OR in SQL,
     * a condition containing OR needs its own parentheses.
     */
    public ArrayList queryByConditionOrdered(String where, String orderBy) {
        String filtered = where + " AND deleted=0";
        ArrayList records = query(where.length() == 0 ? "deleted=0" : filtered, orderBy);
        return records;
    }

    /**
     * Stamps and updates the item through updateMarked inside a transaction; importJson calls it.
     */
    public boolean saveInTransaction(IngestedItem item) {
        boolean ok = false;
        DatabaseUpgrader.beginTransaction(this.db);
        try {
            ok = updateMarked(item);
            this.db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            this.db.endTransaction();
        }
        return ok;
    }

    /**
     * Sorts by a.name, so the from clause must alias the ingested table as a.
     */
    public ArrayList queryTableOrdered(String from, String where) {
        return queryTable(from, where, "a.name");
    }

    /**
     * Marks the passed item itself as a local change: the current time and revision 0 put it back
     * into queryUnsynced's selection.
     */
    public boolean updateMarked(IngestedItem item) {
        item.lastModified = new Date();
        item.revision = 0;
        return updateRecord(item);
    }

    /**
     * Collects child UUIDs of link rows whose parent is the given UUID; the value is quoted with
     * sqlEscapeString before it enters the condition.
     */
    private HashSet childUuids(String parentUuid) {
        String where = "ingestedparentuuid=" + DatabaseUtils.sqlEscapeString(String.valueOf(parentUuid));
        return this.linkDao.findChildUuids(where);
    }

    /**
     * Sets item.id to the insert result even when it is -1, and returns the uuid on success or the
     * string "-1" on failure.
     */
    public String insertReturnId(IngestedItem item) {
        long pkey = insertItem(item);
        item.id = pkey;
        return pkey != -1 ? item.uuid : "-1";
    }

    /**
     * Copies the path so each branch keeps its own history; siblings don't see each other's UUIDs,
     * so a UUID reached by two separate paths is not counted as a cycle. type grows by one per
     * level.
     */
    private void visitCopy(String parentId, ArrayList ingestedIds, int type) {
        ArrayList arrayList = new ArrayList(ingestedIds);
        visit(parentId, arrayList, type + 1);
    }

    /**
     * Returns a DISTINCT cursor over the ingested columns with the raw condition and order; the
     * caller owns it and must close it.
     */
    public Cursor queryCursor(String where, String orderBy) {
        ArrayList result = new ArrayList();
        Cursor cursor = this.db.query(true, "ingested", new String[] {"_id", "lastmodified", "syncstatus", "deleted", "uuid", "description", "frequency", "iscommonallergen", "isfactory", "isitem",
                "name", "numberofingestedevents", "suspectcount", "barcode", "brand", "ingredientcount", "usage", "baseitem", "ingredientnames", "creationdate", "isincloud", "accuracyscore",
                "user", "dcsub", "ingestedcategory_id", "languages_id"}, where, null, null, null, orderBy, null);
        return cursor;
    }

    /**
     * Picks rows created more than 24 hours ago (24*60*60*1000 = 86,400,000 ms before now) but
     * with a creation time above 0, with isincloud equal to the QUARANTINE ordinal, not factory
     * and not deleted, oldest modification first; loadDistinct then collapses duplicate UUIDs.
     */
    public ArrayList getQuarantined() {
        String where = "creationdate>0 AND creationdate<" + (System.currentTimeMillis() - 24L * 60 * 60 * 1000) + " AND isincloud=" + SyncStatus.QUARANTINE.ordinal() + " AND isFactory = 0";
        ArrayList arrayList = queryByConditionOrdered(where, "lastmodified");
        return loadDistinct(arrayList);
    }

    /**
     * Stamps the item with the current time and revision 0, then writes every mapped column to the
     * row with this primary key, so the row is picked up by the next queryUnsynced.
     */
    public boolean updateById(IngestedItem ri, long id) {
        ri.lastModified = new Date();
        boolean success = false;
        ri.revision = 0;
        ContentValues cv = new ContentValues();
        cv.put("lastmodified", ri.lastModified.getTime());
        cv.put("syncstatus", ri.revision);
        cv.put("deleted", ri.deleted);
        cv.put("uuid", ri.uuid);
        cv.put("description", ri.description);
        cv.put("frequency", ri.category);
        cv.put("iscommonallergen", ri.isCustom);
        cv.put("isfactory", ri.notEditable);
        cv.put("isitem", ri.notRecipe);
        cv.put("name", ri.name);
        cv.put("numberofingestedevents", ri.servingCount);
        cv.put("suspectcount", ri.rank);
        cv.put("barcode", ri.barcode);
        cv.put("brand", ri.brand);
        cv.put("ingredientcount", ri.ingredientCount);
        cv.put("usage", ri.usage);
        cv.put("baseitem", ri.baseItemId);
        cv.put("ingredientnames", ri.ingredientNames);
        cv.put("creationdate", ri.creationDate);
        cv.put("isincloud", ri.cloudStatus);
        cv.put("user", ri.locale);
        cv.put("dcsub", ri.extraInfo);
        cv.put("ingestedcategory_id", ri.category2);
        cv.put("languages_id", ri.lastSync);
        try {
            String cond = "_id='" + id + "'";
            int n = this.db.update("ingested", cv, cond, null);
            success = n > 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return success;
    }

    @Override
    public ArrayList parseSuccessList(JSONObject json) {
        ArrayList list = new ArrayList();
        try {
            JSONArray success = json.getJSONArray("success");
            if (success.length() > 0) {
                JSONObject stub;
                for (int i = 0; i < success.length(); i++) {
                    stub = (JSONObject) success.get(i);
                    BaseRecord record = fromSyncStub(stub);
                    list.add(record);
                }
            }
        } catch (JSONException ex) {
        }
        return list;
    }

    /**
     * Builds a minimal record: uuid from id, lastModified from the millisecond value, and the
     * session uuid as locale; json is left unset.
     */
    private IngestedItem fromSyncStub(JSONObject json) throws JSONException {
        IngestedItem record = new IngestedItem();
        record.uuid = json.getString("id");
        record.lastModified = new Date(json.getLong("lastModified"));
        record.locale = this.session.uuid;
        return record;
    }

    /**
     * parseItem also inserts any new base items; saveInTransaction then stamps the record as a
     * local change and updates by uuid, so when no row with that uuid exists for the user nothing
     * is written for it, yet the record is still returned.
     */
    public IngestedItem importJson(JSONObject json) throws JSONException {
        IngestedItem record = new IngestedItem();
        record = parseItem(json, 0);
        saveInTransaction(record);
        return record;
    }

    /**
     * Maps a full server object onto a record and, as a side effect, inserts one ingredient link
     * row per ingredients entry with this uuid as parent, before the caller inserts the record row
     * itself.
     */
    public IngestedItem fromJsonFull(JSONObject json) throws JSONException {
        if (this.linkDao == null)
            this.linkDao = new IngestedLinkDao(DatabaseUpgrader.database, this.session);

        IngestedItem record = new IngestedItem();
        record.uuid = json.getString("id");
        record.name = json.getString("name");
        record.lastModified = new Date(json.getLong("lastModified"));
        record.deleted = json.getBoolean("deleted");
        record.category2 = json.getLong("category");
        // The server's editable flag is stored inverted as notEditable.
        record.notEditable = !json.getBoolean("editable");
        record.barcode = json.isNull("barcode") ? null : json.getString("barcode");
        record.notRecipe = !json.getBoolean("recipe");
        record.notRecipe = true;
        record.brand = json.isNull("brand") ? null : json.getString("brand");
        record.locale = this.session.uuid;
        JSONArray baseIds = json.isNull("baseItem") ? null : json.getJSONArray("baseItem");
        if (baseIds != null) {
            JSONObject baseId;
            for (int i = 0; i < baseIds.length(); i++) {
                baseId = baseIds.getJSONObject(i);
                // When several base item entries are present, the last one with an id wins; an item
                // with no base item is sent with one entry without an id.
                if (baseId != null && baseId.has("id"))
                    record.baseItemId = baseId.getString("id");
            }
        }
        JSONArray ingredients = json.isNull("ingredients") ? null : json.getJSONArray("ingredients");
        if (ingredients != null) {
            JSONObject row;
            for (int i = 0; i < ingredients.length(); i++) {
                row = ingredients.getJSONObject(i);
                // A missing child, quantity or servingSizeId throws JSONException and aborts the
                // parse, leaving links already inserted for earlier entries in place.
                String childUuid = row.getString("child");
                float quantity = (float) row.getDouble("quantity");
                String servingSizeUuid = row.getString("servingSizeId");
                if (childUuid != null) {
                    IngredientLink ing = new IngredientLink(-1, record.uuid, childUuid, quantity, servingSizeUuid, this.session.uuid);
                    this.linkDao.insertLink(ing);
                }
            }
        }
        record.ingredientNames = json.getString("ingredientNames");
        record.ingredientCount = json.getInt("ingredientCount");
        // Revision 1 keeps the record out of queryUnsynced's syncstatus=0 selection.
        record.revision = 1;
        return record;
    }

    /**
     * Returns the paths from the last walk, or null before any walk; each path ends with the
     * repeated UUID, e.g. [A, B, A].
     */
    public ArrayList getCycles() { return this.cycles; }

    /**
     * Reads from any from clause whose ingested alias is a, grouping by uuid so each UUID yields a
     * single row even when a join repeats it; rows are then mapped as in query.
     */
    public ArrayList queryTable(String table, String where, String orderBy) {
        ArrayList result = new ArrayList();
        Cursor cursor = this.db.query(true, table, new String[] {"a._id", "a.lastmodified", "a.syncstatus", "a.deleted", "a.uuid", "a.description", "a.frequency", "a.iscommonallergen", "a.isfactory",
                "a.isitem", "a.name", "a.numberofingestedevents", "a.suspectcount", "a.barcode", "a.brand", "a.ingredientcount", "a.usage", "a.baseitem", "a.ingredientnames", "a.creationdate",
                "a.isincloud", "a.accuracyscore", "a.user", "dcsub", "a.ingestedcategory_id", "a.languages_id"}, where, null, "uuid", null, orderBy, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                for (int i = 0; i < cursor.getCount(); i++) {
                    long id = cursor.getLong(cursor.getColumnIndex("_id"));
                    long lastModified = cursor.getLong(cursor.getColumnIndex("lastmodified"));
                    int synced = cursor.getInt(cursor.getColumnIndex("syncstatus"));
                    boolean deleted = cursor.getInt(cursor.getColumnIndex("deleted")) == 0 ? false : true;
                    String uuid = cursor.getString(cursor.getColumnIndex("uuid"));
                    String description = cursor.getString(cursor.getColumnIndex("description"));
                    int frequency = cursor.getInt(cursor.getColumnIndex("frequency"));
                    boolean isCustom = cursor.getInt(cursor.getColumnIndex("iscommonallergen")) == 0 ? false : true;
                    boolean isNotEditable = cursor.getInt(cursor.getColumnIndex("isfactory")) == 0 ? false : true;
                    boolean isNotRecipe = cursor.getInt(cursor.getColumnIndex("isitem")) == 0 ? false : true;
                    String name = cursor.getString(cursor.getColumnIndex("name"));
                    int servingCount = cursor.getInt(cursor.getColumnIndex("numberofingestedevents"));
                    int rank = cursor.getInt(cursor.getColumnIndex("suspectcount"));
                    String barcode = cursor.getString(cursor.getColumnIndex("barcode"));
                    String brand = cursor.getString(cursor.getColumnIndex("brand"));
                    int ingredientCount = cursor.getInt(cursor.getColumnIndex("ingredientcount"));
                    int usage = cursor.getInt(cursor.getColumnIndex("usage"));
                    String baseItemUuid = cursor.getString(cursor.getColumnIndex("baseitem"));
                    String ingredients = cursor.getString(cursor.getColumnIndex("ingredientnames"));
                    long creationDate = cursor.getLong(cursor.getColumnIndex("creationdate"));
                    int cloudStatus = cursor.getInt(cursor.getColumnIndex("isincloud"));
                    int sortOrder = cursor.getInt(cursor.getColumnIndex("accuracyscore"));
                    String locale = cursor.getString(cursor.getColumnIndex("user"));
                    String extra = cursor.getString(cursor.getColumnIndex("dcsub"));
                    long category2 = cursor.getLong(cursor.getColumnIndex("ingestedcategory_id"));
                    long lastSync = cursor.getLong(cursor.getColumnIndex("languages_id"));

                    IngestedItem ri = new IngestedItem(id, new Date(lastModified), synced, deleted, uuid, description, frequency, isCustom, isNotEditable, isNotRecipe, name, servingCount, rank,
                            barcode, brand, ingredientCount, usage, baseItemUuid, ingredients, creationDate, cloudStatus, sortOrder, category2, lastSync, locale, extra);
                    result.add(ri);
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Parses a nested catalog object; count caps the recursion, and once it exceeds 5 the call
     * returns null without reading the object.
     */
    public IngestedItem parseItem(JSONObject json, int count) throws JSONException {
        IngestedItem record = null;
        if (count > 5)
            return null;
        record = new IngestedItem();
        record.uuid = json.getString("id");
        record.name = json.getString("name");
        record.category2 = json.getLong("category");
        record.notEditable = !json.getBoolean("editable");
        record.barcode = json.isNull("barcode") ? null : json.getString("barcode");
        record.notRecipe = true;
        record.brand = json.isNull("brand") ? null : json.getString("brand");
        record.ingredientCount = json.getInt("ingredientCount");
        record.ingredientNames = json.getString("ingredientNames");
        record.usage = json.getInt("usage");
        record.sortOrder = json.getInt("accuracy");
        // Catalog items are marked INCLOUD, owned by the session user, and get lastModified from
        // createdAt rather than the current time.
        record.cloudStatus = SyncStatus.INCLOUD.ordinal();
        record.locale = this.session.uuid;
        record.creationDate = json.getLong("createdAt");
        record.lastModified = new Date(json.getLong("createdAt"));
        JSONArray baseItems = json.isNull("baseItem") ? null : json.getJSONArray("baseItem");
        if (baseItems != null) {
            JSONObject base;
            // count grows once per base entry and is passed down, so it counts entries along the
            // call chain, not depth alone: with two top-level base entries the second is parsed
            // with count 2. A base not yet stored is inserted, entries cut off by the cap are
            // skipped, and baseItemId ends as the last parsed base's uuid.
            for (int i = 0; i < baseItems.length(); i++) {
                base = baseItems.getJSONObject(i);
                count++;
                BaseRecord baseRecord = parseItem(base, count);
                if (baseRecord != null) {
                    BaseRecord existing = findByUuid(baseRecord.uuid);
                    if (existing == null)
                        insertItem(baseRecord);
                }
                if (baseRecord != null)
                    record.baseItemId = baseRecord.uuid;
            }
        }
        return record;
    }

    /** Clears pending state and rebuilds the pending list by walking every unsynced item. */
    public void rebuildPending() {
        // New lists on each call, so results of any earlier walk are dropped.
        this.pendingIds = new ArrayList();
        this.cycles = new ArrayList();
        this.hasCycle = false;

        // The link DAO has to exist before visit calls childUuids.
        if (this.linkDao == null)
            this.linkDao = new IngestedLinkDao(DatabaseUpgrader.database, this.session);

        // Each unsynced item starts its own walk; an item reachable from several roots is added to
        // pendingIds each time and deduplicated later in loadPendingItems.
        ArrayList unsynced = queryUnsynced();
        for (IngestedItem item : (ArrayList<IngestedItem>) unsynced)
            collectDependencies(item);
    }

    /** Walks depth-first from an item to its base item and ingredients, recording visited UUIDs and cycles. */
    private void visit(String uuid, ArrayList visited, int type) {
        IngestedItem item = (IngestedItem) findByUuid(uuid);
        // A UUID already on this path closes a cycle: it is appended so the stored path shows
        // where the loop closed, and the walk stops there, which keeps the recursion finite.
        if (visited.contains(uuid)) {
            visited.add(uuid);
            this.hasCycle = true;
            this.cycles.add(visited);
            return;
        }
        // A UUID with no row for the session user is still recorded and its links still followed;
        // only the base-item step needs the row.
        visited.add(uuid);
        this.pendingIds.add(uuid);
        if (item != null) {
            String baseItemId = item.baseItemId;
            if (baseItemId != null && baseItemId.length() > 0)
                visitCopy(item.baseItemId, visited, type);
        }
        // Children come from a HashSet, so the order in which siblings are visited is not fixed.
        HashSet children = childUuids(uuid);
        for (String childId : (HashSet<String>) children) {
            if (childId != null && childId.length() > 0)
                visitCopy(childId, visited, type);
        }
    }

    /**
     * Keeps the first occurrence of each uuid in input order and reloads each through findByUuid,
     * which filters on the session user and gives a null entry for a UUID without such a row.
     */
    private ArrayList loadDistinct(ArrayList arrayList) {
        ArrayList result = new ArrayList();
        LinkedHashSet distinctSet = new LinkedHashSet();
        for (IngestedItem item : (ArrayList<IngestedItem>) arrayList)
            distinctSet.add(item.uuid);
        for (String uuid : (LinkedHashSet<String>) distinctSet) {
            IngestedItem item = (IngestedItem) findByUuid(uuid);
            result.add(item);
        }
        return result;
    }

    @Override
    public long insertRecord(BaseRecord stub) throws JSONException {
        BaseRecord record = fromJsonFull(stub.json);
        record.id = insertItem(record);
        return record.id;
    }

    @Override
    public boolean mergeRecord(BaseRecord local, BaseRecord remote) throws JSONException {
        if (local != null && remote != null) {
            if (this.linkDao == null)
                this.linkDao = new IngestedLinkDao(DatabaseUpgrader.database, this.session);
            this.linkDao.deleteByParentUuid(local.uuid);
            deleteById(local.id);
            BaseRecord record = fromJsonFull(remote.json);
            record.revision = 1;
            record.id = insertItem(record);
        }
        return true;
    }

    @Override
    public ArrayList parseList(JSONObject json) {
        ArrayList list = new ArrayList();
        try {
            JSONArray success = json.getJSONArray("objects");
            BaseRecord record;
            JSONObject stub;
            for (int i = 0; i < success.length(); i++) {
                stub = (JSONObject) success.get(i);
                record = fromSyncStub(stub);
                if (record != null) {
                    record.json = stub;
                    list.add(record);
                }
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return list;
    }
}
