/*
 * Maintains the favourites table for one user, mapping rows to RankedEntry objects with the user
 * and SQLiteDatabase given at construction. Each write method catches and prints its own
 * exceptions, and insert and delete also have wrappers that run them between
 * DatabaseUpgrader.beginTransaction and endTransaction. deleteAllForUser is the only method that
 * reads the stored user. queryFavourites lists rows with the highest totalcount first.
 */
package app.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.db.DatabaseUpgrader;
import app.model.IngestedRef;
import app.model.RankedEntry;

import java.util.ArrayList;

public class FavouriteDao {
    private SQLiteDatabase db;
    private IngestedRef user;

    public FavouriteDao(SQLiteDatabase db, IngestedRef user) {
        this.db = db;
        this.user = user;
    }

    /**
     * Each entry field goes to the column shown; queryFavourites reads the same columns back into
     * RankedEntry's constructor in this order, so both places must change together. Returns the
     * new row id or -1.
     */
    public long insertFavourite(RankedEntry entry) {
        long ret = -1;
        ContentValues values = new ContentValues();

        values.put("totalcount", entry.rank);
        values.put("ingesteduuid", entry.label);
        values.put("ingestedeventtype_id", entry.startTime);
        values.put("user_id", entry.endTime);

        try {
            ret = db.insert("favourites", null, values);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    public long insertFavouriteWithTransaction(RankedEntry entry) {
        long ret = -1;
        DatabaseUpgrader.beginTransaction(db);

        try {
            ret = insertFavourite(entry);
            db.setTransactionSuccessful();
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }

        return ret;
    }

    public boolean updateFavourite(RankedEntry entry) {
        ContentValues values = new ContentValues();
        boolean ret = false;

        values.put("totalcount", entry.rank);
        values.put("ingesteduuid", entry.label);
        values.put("ingestedeventtype_id", entry.startTime);
        values.put("user_id", entry.endTime);

        try {
            // Targets the row whose _id equals entry.recordId; the result is true only when such a
            // row was matched.
            int result = db.update("favourites", values, "_id=" + entry.recordId, null);
            ret = result > 0;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

     /*
        Same as deleteFavourite() below, yet with a transaction.
     */
    public boolean deleteWithTransaction(long favouriteId) {
        boolean ret = false;
        DatabaseUpgrader.beginTransaction(db);

        try {
            // deleteFavourite catches its own errors, so this commit mark is set even when nothing
            // was deleted; the returned flag is what tells the caller.
            ret = deleteFavourite(favouriteId);
            db.setTransactionSuccessful();
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }

        return ret;
    }

    public boolean deleteFavourite(long favouriteId) {
        String where = "_id=" + favouriteId;
        boolean ret = false;

        try {
            int result = db.delete("favourites", where, null);
            ret = result > 0;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Uses the user given at construction; a null user makes user.id throw before the try, so that
     * exception reaches the caller. setTransactionSuccessful needs a transaction the caller has
     * already opened.
     */
    public boolean deleteAllForUser() {
        String where = "user_id=" + user.id;
        boolean ret = false;

        try {
            int result = db.delete("favourites", where, null);
            ret = result > 0;
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    public ArrayList queryFavourites(String where) {
        ArrayList favourites = new ArrayList();

        boolean distinct = true;
        String table = "favourites";
        String[] columns = new String[]{"_id", "totalcount", "ingesteduuid", "ingestedeventtype_id", "user_id"};
        String selection = where;
        String[] selectionArgs = null;
        String groupBy = null;
        String having = null;
        // Highest count first, e.g. stored counts 2, 9 and 5 come back as 9, 5, 2.
        String orderBy = "totalcount DESC";
        String limit = null;
        long id = 0, userId = 0;
        int totalCount = 0;
        String ingestedUuid = "";
        long startTime = 0;

        Cursor c = db.query(distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);

        if (c != null) {
            if (c.moveToFirst()) {
                for (int i = 0; i < c.getCount(); i++) {
                    id = c.getLong(c.getColumnIndex("_id"));
                    totalCount = c.getInt(c.getColumnIndex("totalcount"));
                    ingestedUuid = c.getString(c.getColumnIndex("ingesteduuid"));
                    startTime = c.getLong(c.getColumnIndex("ingestedeventtype_id"));
                    userId = c.getLong(c.getColumnIndex("user_id"));

                    favourites.add(new RankedEntry(id, totalCount, ingestedUuid, startTime, userId));

                    c.moveToNext();
                }
            }

            c.close();
        }

        return favourites;
    }
}
