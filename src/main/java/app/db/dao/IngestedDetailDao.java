/*
 * Persists the per-item details of ingested events in the ingesteddetail table and rebuilds them
 * as IngestedDetail objects. Insert, update and delete each come as a bare method that catches its
 * own errors, plus a WithTransaction wrapper that runs it between
 * DatabaseUpgrader.beginTransaction and endTransaction; deleteDetailsByEventId has no wrapper.
 * parseDetail builds a partial detail from a JSON object without touching the database.
 */
package app.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.db.DatabaseUpgrader;
import app.model.IngestedDetail;
import app.model.IngestedRef;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class IngestedDetailDao {
    private SQLiteDatabase db;

    public IngestedDetailDao(SQLiteDatabase db, IngestedRef user) {
        this.db = db;
    }

    /**
     * The columns duration, intensity, fquantity, ingesteduuid, ingestedevent_id and
     * servingsizeuuid take the matching detail fields, and updateDetail and queryDetails use the
     * same pairs. Returns the row id or -1.
     */
    public long insertDetail(IngestedDetail detail) {
        long ret = -1;
        ContentValues values = new ContentValues();

        values.put("duration", detail.durationMinutes);
        values.put("intensity", detail.intensity);
        values.put("fquantity", detail.quantity);
        values.put("ingesteduuid", detail.ingestedUuid);
        values.put("ingestedevent_id", detail.ingestedEventId);
        values.put("servingsizeuuid", detail.servingSizeUuid);

        try {
            ret = db.insert("ingesteddetail", null, values);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * insertDetail catches insert errors itself, so the success mark is set even when no row was
     * written; callers should test for -1.
     */
    public long insertDetailWithTransaction(IngestedDetail detail) {
        long ret = -1;
        DatabaseUpgrader.beginTransaction(db);

        try {
            ret = insertDetail(detail);
            db.setTransactionSuccessful();
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }

        return ret;
    }

    /**
     * Deletes all details of one event and returns true when at least one went.
     * setTransactionSuccessful follows the count and needs a transaction the caller opened; if it
     * throws, the catch keeps ret.
     */
    public boolean deleteDetailsByEventId(long ingestedEventId) {
        String where = "ingestedevent_id=" + ingestedEventId;
        boolean ret = false;

        try {
            int result = db.delete("ingesteddetail", where, null);
            ret = result > 0;
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    /*
        Same as updateDetail() below, yet with a transaction.
     */
    public boolean updateDetailWithTransaction(IngestedDetail detail) {
        boolean ret = false;
        DatabaseUpgrader.beginTransaction(db);

        try {
            // A false result still commits, because updateDetail reports failure by its return
            // value rather than by throwing.
            ret = updateDetail(detail);
            db.setTransactionSuccessful();
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }

        return ret;
    }

    public boolean updateDetail(IngestedDetail detail) {
        ContentValues values = new ContentValues();
        boolean ret = false;

        values.put("duration", detail.durationMinutes);
        values.put("intensity", detail.intensity);
        values.put("fquantity", detail.quantity);
        values.put("ingesteduuid", detail.ingestedUuid);
        values.put("ingestedevent_id", detail.ingestedEventId);
        values.put("servingsizeuuid", detail.servingSizeUuid);

        try {
            // Matches on recordId alone, and every listed column is overwritten, including
            // ingestedevent_id, so an update can move a detail to another event.
            int result = db.update("ingesteddetail", values, "_id=" + detail.recordId, null);
            ret = result > 0;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    /*
        Same as deleteDetail() below, yet with a transaction.
     */
    public boolean deleteDetailWithTransaction(long detailId) {
        boolean ret = false;
        DatabaseUpgrader.beginTransaction(db);

        try {
            ret = deleteDetail(detailId);
            db.setTransactionSuccessful();
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }

        return ret;
    }

    /**
     * Removes the rows with that _id; true when at least one was deleted.
     */
    public boolean deleteDetail(long detailId) {
        String where = "_id=" + detailId;
        boolean ret = false;

        try {
            int result = db.delete("ingesteddetail", where, null);
            ret = result > 0;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * where is the raw selection without bound arguments, so null reads every detail; rows come
     * back in no set order because orderBy is null.
     */
    public ArrayList queryDetails(String where) {
        ArrayList details = new ArrayList();

        boolean distinct = true;
        String table = "ingesteddetail";
        String[] columns = new String[]{"_id", "duration", "intensity", "fquantity", "ingesteduuid", "ingestedevent_id", "servingsizeuuid"};
        String selection = where;
        String[] selectionArgs = null;
        String groupBy = null;
        String having = null;
        String orderBy = null;
        String limit = null;
        long recordId = 0, ingestedEventId = 0;
        int durationMinutes = 0, intensity = 0;
        float quantity = 0;
        String ingestedUuid = "", servingSizeUuid = "";

        Cursor c = db.query(distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);

        if (c != null) {
            if (c.moveToFirst()) {
                for (int i = 0; i < c.getCount(); i++) {
                    recordId = c.getLong(c.getColumnIndex("_id"));
                    durationMinutes = c.getInt(c.getColumnIndex("duration"));
                    intensity = c.getInt(c.getColumnIndex("intensity"));
                    // fquantity is read as a float, the same type parseDetail narrows quantities
                    // to.
                    quantity = c.getFloat(c.getColumnIndex("fquantity"));
                    ingestedUuid = c.getString(c.getColumnIndex("ingesteduuid"));
                    ingestedEventId = c.getLong(c.getColumnIndex("ingestedevent_id"));
                    servingSizeUuid = c.getString(c.getColumnIndex("servingsizeuuid"));

                    details.add(new IngestedDetail(recordId, durationMinutes, intensity, quantity, ingestedUuid, ingestedEventId, servingSizeUuid));

                    c.moveToNext();
                }
            }

            c.close();
        }

        return details;
    }

    /**
     * Fills only the uuid, quantity and serving size fields; all others keep the defaults of the
     * no-argument constructor. An item added without a quantity is sent without quantity and
     * serving size, and comes back as -1 and null. Throws JSONException when the item id is
     * missing.
     */
    public IngestedDetail parseDetail(JSONObject jsonDetail) throws JSONException {
        IngestedDetail detail = new IngestedDetail();

        detail.ingestedUuid = jsonDetail.getString("itemId");
        // optDouble returns a double that is narrowed to float here, so a quantity such as 0.1 is
        // kept as the nearest float value.
        detail.quantity = (float) jsonDetail.optDouble("quantity", -1);
        detail.servingSizeUuid = jsonDetail.optString("servingSizeId", null);

        return detail;
    }
}
