/*
 * Saves and loads categories of the ingestedcategory table as OrderedItem objects over one
 * SQLiteDatabase given at construction. The columns iconid, name, position and languages_id pair
 * with the item's kind, label, order and timestamp in every method, for writes and reads alike.
 * updateCategory opens and ends its own transaction, while insertCategory runs bare.
 * getCategoryById returns null when no row matches, and queryCategories lists rows by position.
 */
package app.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.db.DatabaseUpgrader;
import app.model.OrderedItem;

import java.util.ArrayList;

public class IngestedCategoryDao {
    private SQLiteDatabase db;

    public IngestedCategoryDao(SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * Returns the row id, or -1 on failure; no transaction is opened here.
     */
    public long insertCategory(OrderedItem category) {
        long ret = -1;
        ContentValues values = new ContentValues();

        values.put("iconid", category.kind);
        values.put("name", category.label);
        values.put("position", category.order);
        values.put("languages_id", category.timestamp);

        try {
            ret = db.insert("ingestedcategory", null, values);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    public boolean updateCategory(OrderedItem category) {
        ContentValues values = new ContentValues();
        boolean ret = false;

        values.put("iconid", category.kind);
        values.put("name", category.label);
        values.put("position", category.order);
        values.put("languages_id", category.timestamp);

        // The update and setTransactionSuccessful share the try, so an exception skips the success
        // mark and endTransaction in finally rolls the change back.
        DatabaseUpgrader.beginTransaction(db);
        try {
            int result = db.update("ingestedcategory", values, "_id=" + category.recordId, null);
            ret = result > 0;

            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }

        return ret;
    }

    /**
     * Returns null when no row matches; otherwise it builds the item from the first row, using
     * categoryId itself as the id, since the selected _id column is not read back.
     */
    public OrderedItem getCategoryById(long categoryId) {
        int kind = 0, order = 0;
        String label = "";
        long timestamp = 0;

        boolean distinct = true;
        String table = "ingestedcategory";
        String[] columns = new String[]{"_id", "iconid", "name", "position", "languages_id"};
        String selection = "_id=" + categoryId;
        String[] selectionArgs = null;
        String groupBy = null;
        String having = null;
        String orderBy = null;
        String limit = null;

        Cursor c = db.query(distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);

        if ((c == null) || !c.moveToFirst()) {
            if (c != null) {
                c.close();
            }

            return null;
        } else {
            kind = c.getInt(c.getColumnIndex("iconid"));
            label = c.getString(c.getColumnIndex("name"));
            order = c.getInt(c.getColumnIndex("position"));
            timestamp = c.getLong(c.getColumnIndex("languages_id"));

            c.close();

            OrderedItem category = new OrderedItem(categoryId, kind, label, order, timestamp);

            return category;
        }
    }

    /**
     * where is the raw selection; null lists every category.
     */
    public ArrayList queryCategories(String where) {
        ArrayList categories = new ArrayList();

        boolean distinct = true;
        String table = "ingestedcategory";
        String[] columns = new String[]{"_id", "iconid", "name", "position", "languages_id"};
        String selection = where;
        String[] selectionArgs = null;
        String groupBy = null;
        String having = null;
        // Categories come back by ascending position, e.g. positions 3, 1, 2 return as 1, 2, 3;
        // rows with equal positions have no set order.
        String orderBy = "position";
        String limit = null;
        long id = 0, timestamp = 0;
        int kind = 0, order = 0;
        String label = "";

        Cursor c = db.query(distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);

        if (c != null) {
            if (c.moveToFirst()) {
                for (int i = 0; i < c.getCount(); i++) {
                    id = c.getLong(c.getColumnIndex("_id"));
                    kind = c.getInt(c.getColumnIndex("iconid"));
                    label = c.getString(c.getColumnIndex("name"));
                    order = c.getInt(c.getColumnIndex("position"));
                    timestamp = c.getLong(c.getColumnIndex("languages_id"));

                    categories.add(new OrderedItem(id, kind, label, order, timestamp));

                    c.moveToNext();
                }
            }

            c.close();
        }

        return categories;
    }
}
