/*
 * Stores and loads analysis time spans in the exportconfig table, converting between rows and
 * Timespan objects over one SQLiteDatabase passed in at construction. Updates come in a bare form
 * and a wrapper that calls it between DatabaseUpgrader.beginTransaction and endTransaction;
 * inserts and deletes have no such wrapper here. queryExportConfigs always returns a fresh
 * ArrayList, empty when nothing matches, never null.
 */
package app.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.db.DatabaseUpgrader;
import app.model.Timespan;

import java.util.ArrayList;

public class ExportConfigDao {
    private SQLiteDatabase db;

    public ExportConfigDao(SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * Yields the row id from SQLiteDatabase.insert, or -1 when the insert fails or throws.
     */
    public long insertExportConfig(Timespan timespan) {
        long ret = -1;
        ContentValues values = new ContentValues();

        values.put("startanalysisdate", timespan.fromDate);
        values.put("endanalysisdate", timespan.toDate);
        values.put("user_id", timespan.userId);

        try {
            ret = db.insert("exportconfig", null, values);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * The row is picked by concatenating timespan.id into the where clause, so an id that matches
     * no row changes nothing and the method returns false.
     */
    public boolean updateExportConfig(Timespan timespan) {
        ContentValues values = new ContentValues();
        boolean ret = false;

        values.put("startanalysisdate", timespan.fromDate);
        values.put("endanalysisdate", timespan.toDate);
        values.put("user_id", timespan.userId);

        try {
            // Returns true only if at least one row changed.
            int result = db.update("exportconfig", values, "_id=" + timespan.id, null);
            ret = result > 0;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    /*
        Same as updateExportConfig() above, yet with a transaction.
     */
    public boolean updateExportConfigWithTransaction(Timespan timespan) {
        boolean ret = false;
        DatabaseUpgrader.beginTransaction(db);

        try {
            // updateExportConfig catches its own update errors, so a failed update still reaches
            // setTransactionSuccessful; the boolean result is the caller's only sign of failure.
            ret = updateExportConfig(timespan);
            db.setTransactionSuccessful();
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }

        return ret;
    }

    /**
     * Removes every config of the given user and reports whether any row went.
     * setTransactionSuccessful runs after the count, inside a transaction the caller has to have
     * opened; if it throws, ret keeps the computed value.
     */
    public boolean deleteExportConfigByUserId(long userId) {
        String where = "user_id=" + userId;
        boolean ret = false;

        try {
            int result = db.delete("exportconfig", where, null);
            ret = result > 0;
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    public ArrayList queryExportConfigs(String where) {
        ArrayList timespans = new ArrayList();

        boolean distinct = true;
        String table = "exportconfig";
        String[] columns = new String[]{"_id", "startanalysisdate", "endanalysisdate", "user_id"};
        String selection = where;
        String[] selectionArgs = null;
        String groupBy = null;
        String having = null;
        String orderBy = null;
        String limit = null;
        long id = 0, startTime = 0, endTime = 0, userId = 0;

        Cursor c = db.query(distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);

        if (c != null) {
            if (c.moveToFirst()) {
                // Walks the cursor by count from the first row, rebuilding one Timespan from the
                // four columns per step; three matching rows give a list of three, in no
                // guaranteed order because orderBy is null.
                for (int i = 0; i < c.getCount(); i++) {
                    id = c.getLong(c.getColumnIndex("_id"));
                    startTime = c.getLong(c.getColumnIndex("startanalysisdate"));
                    endTime = c.getLong(c.getColumnIndex("endanalysisdate"));
                    userId = c.getLong(c.getColumnIndex("user_id"));

                    timespans.add(new Timespan(id, startTime, endTime, userId));

                    c.moveToNext();
                }
            }

            c.close();
        }

        return timespans;
    }
}
