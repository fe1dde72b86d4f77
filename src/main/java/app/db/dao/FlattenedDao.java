/*
 * Keeps parent-to-child uuid links in the flattened table, with both ends stored as text. Links
 * are added one pair at a time, listed or deleted by parent uuid, or cleared in bulk.
 * getRootChildId reads the child linked under the parent value "-1" and parses it as a number.
 * Bare methods catch their own exceptions, and the WithTransaction variants wrap them between
 * DatabaseUpgrader.beginTransaction and endTransaction.
 */
package app.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.db.DatabaseUpgrader;
import app.model.IngestedRef;

import java.util.ArrayList;

public class FlattenedDao {
    private SQLiteDatabase db;

    public FlattenedDao(SQLiteDatabase db, IngestedRef user) {
        this.db = db;
    }

    /**
     * Returns nothing, so a failed insert shows only as a printed stack trace.
     */
    public void insertFlattened(String ingestedParentUuid, String ingestedChildUuid) {
        ContentValues values = new ContentValues();

        values.put("ingestedparent_uuid", ingestedParentUuid);
        values.put("ingestedchild_uuid", ingestedChildUuid);

        try {
            db.insert("flattened", null, values);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void insertFlattenedWithTransaction(String ingestedParentUuid, String ingestedChildUuid) {
        DatabaseUpgrader.beginTransaction(db);

        try {
            insertFlattened(ingestedParentUuid, ingestedChildUuid);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Only the two link columns are selected with DISTINCT, so a pair stored twice is listed once.
     * A null parentUuid is bound as the text "null"; no match gives an empty list.
     */
    public ArrayList getChildUuids(String parentUuid) {
        ArrayList uuidList = new ArrayList();

        String where = "ingestedparent_uuid=?";
        boolean distinct = true;
        String table = "flattened";
        String[] columns = new String[]{"ingestedparent_uuid", "ingestedchild_uuid"};
        String selection = where;
        String[] selectionArgs = new String[]{String.valueOf(parentUuid)};
        String groupBy = null;
        String having = null;
        String orderBy = null;
        String limit = null;

        Cursor c = db.query(distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);

        if (c != null) {
            if (c.moveToFirst()) {
                for (int i = 0; i < c.getCount(); i++) {
                    String childUuid = c.getString(c.getColumnIndex("ingestedchild_uuid"));

                    uuidList.add(childUuid);

                    c.moveToNext();
                }
            }

            c.close();
        }

        return uuidList;
    }

    /**
     * Removes every link under the parent; true when at least one row went.
     */
    public boolean deleteByParentUuid(String parentUuid) {
        String where = "ingestedparent_uuid=?";
        boolean ret = false;

        try {
            int result = db.delete("flattened", where, new String[]{String.valueOf(parentUuid)});
            ret = result > 0;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    /*
        Same as deleteByParentUuid() above, yet with a transaction.
     */
    public boolean deleteByParentUuidWithTransaction(String parentUuid) {
        boolean ret = false;
        DatabaseUpgrader.beginTransaction(db);

        try {
            ret = deleteByParentUuid(parentUuid);
            db.setTransactionSuccessful();
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }

        return ret;
    }

    /**
     * Clears the whole table and returns true whether or not execSQL threw.
     */
    public boolean deleteAll() {
        try {
            db.execSQL("DELETE FROM flattened");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }

    /**
     * Gives the child of the last row read under parent "-1", or 0 when there is none. A child
     * value that is not a whole number makes Long.parseLong throw NumberFormatException, which is
     * not caught here.
     */
    public long getRootChildId() {
        long id = 0;
        boolean distinct = true;
        String table = "flattened";
        String[] columns = new String[]{"ingestedparent_uuid", "ingestedchild_uuid"};
        String selection = "ingestedparent_uuid=\"-1\"";
        String[] selectionArgs = null;
        String groupBy = null;
        String having = null;
        String orderBy = null;
        String limit = null;

        Cursor c = db.query(distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);

        if (c != null) {
            if (c.moveToFirst()) {
                // Each pass overwrites id, so with several root rows only the final one read
                // counts, e.g. children "4" then "7" give 7.
                for (int i = 0; i < c.getCount(); i++) {
                    id = Long.parseLong(c.getString(c.getColumnIndex("ingestedchild_uuid")));

                    c.moveToNext();
                }
            }

            c.close();
        }

        return id;
    }
}
