/*
 * Stores serving-size records in the SQLite table "servingsize" and carries them to and from
 * server JSON for sync. Server responses go through parseList or parseSuccessList, whose
 * parseRecord builds a skeleton holding only uuid, lastModified and the owner's uuid; parseList
 * also keeps the raw JSON, which insertRecord and mergeRecord later read fully through
 * parseServingSize before writing a row with insertValues. Unsynced local rows go back out through
 * toUnsyncedJson. Every method shares the database handle, and the owner's uuid is written to and
 * filtered on the "user" column.
 */
package app.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.db.DatabaseUpgrader;
import app.model.BaseRecord;
import app.model.FoodItem;
import app.model.IngestedRef;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServingSizeDao implements SyncDataSource {
    private SQLiteDatabase database;
    private IngestedRef mOwner;
    /**
     * Always calls parseServingSize at depth 0, so it returns a filled item or throws
     * JSONException, never null.
     */
    private FoodItem parseEntry(JSONObject jsonItem) throws JSONException{
        return parseServingSize(jsonItem, 0);
    }
    /**
     * The owner's uuid becomes the "user" value of parsed rows and scopes deleteAllForUser and
     * toUnsyncedJson.
     */
    public ServingSizeDao(SQLiteDatabase database, IngestedRef owner){
        this.database = database;
        mOwner = owner;
    }

    /**
     * Runs a DISTINCT query with whereClause as the raw selection, where null selects every row,
     * and maps each row to a FoodItem. Returns an empty list when nothing matches or the cursor is
     * null, and closes the cursor afterwards.
     */
    public ArrayList queryList(String whereClause) {
        ArrayList itemsList = new ArrayList();
        Cursor localCursor = this.database.query(true, "servingsize", new String[]{"_id", "lastmodified", "syncstatus", "deleted", "uuid", "size", "name", "type", "system", "abbreviation", "isfactory", "isbase", "basemultiplier", "countrycode", "languagecode", "user", "baseservingsizeuuid", "ingesteduuid"}, whereClause, null, null, null, null, null);
        if (localCursor != null) {
            if (localCursor.moveToFirst()) {
                // After moveToFirst, the loop runs getCount times and moveToNext is called at the
                // end of each pass, so each row is read once.
                for (int i = 0; i < localCursor.getCount(); i++) {
                    long id = localCursor.getLong(localCursor.getColumnIndex("_id"));
                    long lastModified = localCursor.getLong(localCursor.getColumnIndex("lastmodified"));
                    int revision = localCursor.getInt(localCursor.getColumnIndex("syncstatus"));
                    // Booleans are stored as integers, and any nonzero value reads as true.
                    boolean deleted = localCursor.getInt(localCursor.getColumnIndex("deleted")) != 0;
                    String type = localCursor.getString(localCursor.getColumnIndex("type"));
                    String system = localCursor.getString(localCursor.getColumnIndex("system"));
                    String uuid = localCursor.getString(localCursor.getColumnIndex("uuid"));
                    float size = localCursor.getFloat(localCursor.getColumnIndex("size"));
                    String name = localCursor.getString(localCursor.getColumnIndex("name"));
                    String abbreviation = localCursor.getString(localCursor.getColumnIndex("abbreviation"));
                    boolean isFactory = localCursor.getInt(localCursor.getColumnIndex("isfactory")) != 0;
                    boolean isBase = localCursor.getInt(localCursor.getColumnIndex("isbase")) != 0;
                    float baseMultiplier = localCursor.getFloat(localCursor.getColumnIndex("basemultiplier"));
                    String countryCode = localCursor.getString(localCursor.getColumnIndex("countrycode"));
                    String languageCode = localCursor.getString(localCursor.getColumnIndex("languagecode"));
                    String user = localCursor.getString(localCursor.getColumnIndex("user"));
                    String baseServingSize = localCursor.getString(localCursor.getColumnIndex("baseservingsizeuuid"));
                    String baseItem = localCursor.getString(localCursor.getColumnIndex("ingesteduuid"));
                    // lastmodified holds epoch milliseconds; for example, 0 gives a Date at the
                    // epoch.
                    Date date = new Date(lastModified);
                    FoodItem localFoodItem = new FoodItem(id, uuid, date, revision, deleted, type, system, size, name, abbreviation, isFactory, isBase, baseMultiplier, baseServingSize, baseItem, countryCode, languageCode, user);
                    itemsList.add(localFoodItem);
                    localCursor.moveToNext();
                }
            }
            localCursor.close();
        }
        return itemsList;
    }

    /**
     * Returns -1 for a null record. Any record that is not a FoodItem fails the cast with
     * ClassCastException. _id is left out so SQLite assigns it. Fields map to columns as brand to
     * countrycode, category to languagecode, barcode to user and item to ingesteduuid.
     */
    public long insertValues(BaseRecord record) {
        if (record == null) {
            return -1;
        }
        FoodItem values = (FoodItem) record;
        long id = -1;
        ContentValues cv = new ContentValues();
        cv.put("lastmodified", values.lastModified.getTime());
        cv.put("syncstatus", values.revision);
        cv.put("deleted", values.deleted);
        cv.put("uuid", values.uuid);
        cv.put("type", values.type);
        cv.put("system", values.system);
        cv.put("size", values.size);
        cv.put("name", values.name);
        cv.put("abbreviation", values.abbreviation);
        cv.put("isfactory", values.isFactory);
        cv.put("isbase", values.isBase);
        cv.put("basemultiplier", values.baseMultiplier);
        cv.put("countrycode", values.brand);
        cv.put("languagecode", values.category);
        cv.put("user", values.barcode);
        cv.put("baseservingsizeuuid", values.baseServingSizeId);
        cv.put("ingesteduuid", values.item);
        // An exception from insert is logged and leaves id at -1, the same value
        // SQLiteDatabase.insert returns on failure.
        try {
            id = this.database.insert("servingsize", null, cv);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return id;
    }


    /**
     * Deduplicates by uuid: if a row already exists, its id is returned unchanged and nothing is
     * updated. item must be non-null, because item.uuid is read first.
     */
    public long save(FoodItem item) {
        long id = -1;
        BaseRecord existing = findByUuid(item.uuid);
        if (existing != null) {
            return existing.id;
        }
        // endTransaction in finally commits only if setTransactionSuccessful was reached.
        // insertValues catches its own insert errors, so a failed insert still commits and returns
        // -1.
        DatabaseUpgrader.beginTransaction(this.database);
        try {
            id = insertValues(item);
            this.database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            this.database.endTransaction();
        }
        return id;
    }

    /**
     * Returns true only if at least one row was removed; errors are logged and return false.
     */
    public boolean deleteById(long id) {
        boolean flag = false;
        try {
            if (this.database.delete("servingsize", "_id=" + id, null) > 0) {
                flag = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return flag;
    }

    /**
     * Removes every row whose user column equals the owner's uuid and returns true if any were
     * removed. It then marks the current transaction successful; that call sits inside the try, so
     * a failure there is logged and the result is unchanged.
     */
    public boolean deleteAllForUser() {
        boolean flag = false;
        try {
            if (this.database.delete("servingsize", "user='" + this.mOwner.uuid + "'", null) > 0) {
            	flag = true;
            }
            this.database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return flag;
    }

    /**
     * Returns the first row matching uuid, or null. A null argument becomes the text "null"
     * through String.valueOf.
     */
    @Override
    public FoodItem findByUuid(String uuid) {
        FoodItem item = null;
        // Quotes in the uuid are doubled so it stays a single SQL string literal
        Cursor localCursor = this.database.query(true, "servingsize", new String[]{"_id", "lastmodified", "syncstatus", "deleted", "uuid", "size", "name", "type", "system", "abbreviation", "isfactory", "isbase", "basemultiplier", "countrycode", "languagecode", "user", "baseservingsizeuuid", "ingesteduuid"}, "uuid='" + String.valueOf(uuid).replace("'", "''") + "'", null, null, null, null, null);
        if (localCursor != null) {
            if (localCursor.moveToFirst()) {
                long id = localCursor.getLong(localCursor.getColumnIndex("_id"));
                long lastModified = localCursor.getLong(localCursor.getColumnIndex("lastmodified"));
                int revision = localCursor.getInt(localCursor.getColumnIndex("syncstatus"));
                boolean deleted = localCursor.getInt(localCursor.getColumnIndex("deleted")) != 0;
                String type = localCursor.getString(localCursor.getColumnIndex("type"));
                String system = localCursor.getString(localCursor.getColumnIndex("system"));
                float size = localCursor.getFloat(localCursor.getColumnIndex("size"));
                String name = localCursor.getString(localCursor.getColumnIndex("name"));
                String abbreviation = localCursor.getString(localCursor.getColumnIndex("abbreviation"));
                boolean isFactory = localCursor.getInt(localCursor.getColumnIndex("isfactory")) != 0;
                boolean isBase = localCursor.getInt(localCursor.getColumnIndex("isbase")) != 0;
                float baseMultiplier = localCursor.getFloat(localCursor.getColumnIndex("basemultiplier"));
                String countryCode = localCursor.getString(localCursor.getColumnIndex("countrycode"));
                String languageCode = localCursor.getString(localCursor.getColumnIndex("languagecode"));
                String user = localCursor.getString(localCursor.getColumnIndex("user"));
                String baseServingSizeUuid = localCursor.getString(localCursor.getColumnIndex("baseservingsizeuuid"));
                String baseItemUuid = localCursor.getString(localCursor.getColumnIndex("ingesteduuid"));
                Date date = new Date(lastModified);
                // The argument is used as the uuid, which equals the stored value because the
                // match is exact.
                item = new FoodItem(id, uuid, date, revision, deleted, type, system, size, name, abbreviation, isFactory, isBase, baseMultiplier, baseServingSizeUuid, baseItemUuid, countryCode, languageCode, user);
            }
            localCursor.close();
        }
        return item;
    }
    /**
     * Builds a skeleton with only id (as uuid), lastModified and the owner. The remaining fields
     * are filled later from the attached JSON by parseServingSize.
     */
    private FoodItem parseRecord(JSONObject jsonItem) throws JSONException {
        FoodItem item = new FoodItem();
        item.uuid = jsonItem.getString("id");
        item.lastModified = new Date(jsonItem.getLong("lastModified"));
        // barcode carries the owner's uuid, which insertValues and updateRecord write to the user
        // column.
        item.barcode = mOwner.uuid;
        return item;
    }
    @Override
    public boolean updateRecord(BaseRecord record) {
        FoodItem values = (FoodItem) record;
        ContentValues contentValues = new ContentValues();
        contentValues.put("lastmodified", values.lastModified.getTime());
        contentValues.put("syncstatus", values.revision);
        contentValues.put("deleted", values.deleted);
        contentValues.put("uuid", values.uuid);
        contentValues.put("type", values.type);
        contentValues.put("system", values.system);
        contentValues.put("size", values.size);
        contentValues.put("name", values.name);
        contentValues.put("abbreviation", values.abbreviation);
        contentValues.put("isfactory", values.isFactory);
        contentValues.put("isbase", values.isBase);
        contentValues.put("basemultiplier", values.baseMultiplier);
        contentValues.put("countrycode", values.brand);
        contentValues.put("languagecode", values.category);
        contentValues.put("user", values.barcode);
        contentValues.put("baseservingsizeuuid", values.baseServingSizeId);
        contentValues.put("ingesteduuid", values.item);
        boolean flag = false;
        try {
            if (this.database.update("servingsize", contentValues, "_id=" + values.id, null) > 0) {
            	flag = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return flag;
    }
    @Override
    public long insertRecord(BaseRecord record) throws JSONException{
        return insertValues(parseEntry(record.json));
    }

    @Override
    public boolean mergeRecord(BaseRecord record, BaseRecord serverRecord) throws JSONException {
        BaseRecord localFoodItem = parseEntry(serverRecord.json);
        if (localFoodItem != null) {
            deleteById(record.id);
            // Revision 1 is stored as syncstatus 1, so toUnsyncedJson, which selects syncstatus 0,
            // does not send the merged row back.
            localFoodItem.revision = 1;
            localFoodItem.id = this.insertValues(localFoodItem);
        }
        return true;
    }
    @Override
    public ArrayList parseList(JSONObject response){
        ArrayList list = new ArrayList();
        try{
            JSONArray objectsArray = response.getJSONArray("objects");
            for(int i = 0; i < objectsArray.length();i ++){
                JSONObject success = (JSONObject)objectsArray.get(i);
                BaseRecord item = parseRecord(success);
                if (item != null) {
                	item.json = success;
                    list.add(item);
                }
            }
        } catch(JSONException e) {
        }
        return list;

    }
    /**
     * Collects the owner's rows with syncstatus 0 and serialises each one with toJson(true).
     */
    public JSONArray toUnsyncedJson(){
        String whereClause = "syncstatus = 0 AND user='" + this.mOwner.uuid + "'";
        ArrayList items = queryList(whereClause);
        JSONArray itemsArray = new JSONArray();
        for (Iterator it = items.iterator(); it.hasNext();) {
            FoodItem item = (FoodItem) it.next();
            itemsArray.put(item.toJson(true));
        }
        return itemsArray;
    }
    /**
     * Depth above 5 returns null; the only caller shown passes 0. Each key is read with a throwing
     * getter, so any missing key raises JSONException. countryCode goes to brand, languageCode to
     * category, and the owner's uuid to barcode.
     */
    public FoodItem parseServingSize(JSONObject jsonItem, int level) throws JSONException {
        if (level > 5) {
            return null;
        }
        FoodItem item = new FoodItem();
        item.uuid = jsonItem.getString("id");
        item.type = jsonItem.getString("type");
        item.system = jsonItem.getString("system");
        // The JSON size is a double narrowed to float.
        item.size = (float) jsonItem.getDouble("size");
        item.name = jsonItem.getString("name");
        item.abbreviation = jsonItem.getString("abbreviation");
        item.isFactory = jsonItem.getBoolean("isFactory");
        item.isBase = jsonItem.getBoolean("isBase");
        item.baseMultiplier = (float) jsonItem.getDouble("baseMultiplier");
        item.brand = jsonItem.getString("countryCode");
        item.category = jsonItem.getString("languageCode");
        // Parsed server data counts as synced, so revision is 1.
        item.revision = 1;
        item.barcode = mOwner.uuid;
        item.baseServingSizeId = jsonItem.getString("baseServingSize");
        item.item = jsonItem.getString("item");
        item.lastModified = new Date(jsonItem.getLong("lastModified"));
        item.deleted = jsonItem.getBoolean("deleted");
        return item;
    }
	@Override
	public ArrayList parseSuccessList(JSONObject response) {
        ArrayList list = new ArrayList();
        try{
            JSONArray successArray = response.getJSONArray("success");
            for(int i = 0; i < successArray.length();i ++){
                JSONObject success = (JSONObject)successArray.get(i);
                BaseRecord item = parseRecord(success);
                list.add(item);
            }
        } catch(JSONException e) {
        }
        return list;
	}
}
