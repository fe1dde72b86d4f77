/*
 * Reads and writes rows of the brand table through one SQLiteDatabase handed in at construction,
 * mapping each row to an ItemLocale. insertBrand does the bare insert, and
 * insertBrandWithTransaction runs it between DatabaseUpgrader.beginTransaction and endTransaction.
 * queryBrands hands back a live cursor, while findBrandByName copies the first match into a new
 * object and closes its cursor itself. No method here closes the database.
 */
package app.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.db.DatabaseUpgrader;
import app.model.ItemLocale;

public class BrandDao {
    private SQLiteDatabase db;

    public BrandDao(SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * Returns the new row id, or -1 when SQLiteDatabase.insert reports failure or throws; the
     * exception is printed, not rethrown.
     */
    public long insertBrand(ItemLocale brand) {
        long ret = -1;
        ContentValues values = new ContentValues();

        values.put("name", brand.name);
        values.put("countrycode", brand.country);
        values.put("isrestaurant", brand.custom);
        values.put("user_id", brand.source);

        try {
            ret = db.insert("brand", null, values);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * insertBrand catches its own insert errors, so setTransactionSuccessful is still reached when
     * the insert failed; callers must test the returned id for -1 rather than rely on a rollback.
     */
    public long insertBrandWithTransaction(ItemLocale brand) {
        long ret = -1;
        DatabaseUpgrader.beginTransaction(db);

        try {
            ret = insertBrand(brand);
            db.setTransactionSuccessful();
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }

        return ret;
    }

    /**
     * where goes in as the raw selection with no bound arguments, so null returns every brand,
     * sorted by name. The caller owns the returned cursor and must close it.
     */
    public Cursor queryBrands(String where) {
        boolean distinct = true;
        String table = "brand";
        String[] columns = new String[]{"_id", "name", "countrycode", "isrestaurant", "user_id"};
        String selection = where;
        String[] selectionArgs = null;
        String groupBy = null;
        String having = null;
        String orderBy = "name";
        String limit = null;
        return db.query(distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
    }

    public ItemLocale findBrandByName(String name) {
        String where = "name=?";
        boolean distinct = true;
        String table = "brand";
        String[] columns = new String[]{"_id", "name", "countrycode", "isrestaurant", "user_id"};
        String selection = where;
        String[] selectionArgs = new String[]{String.valueOf(name)};
        String groupBy = null;
        String having = null;
        String orderBy = null;
        String limit = null;
        String brandName = "", brandCountry = "", userId = "";
        boolean isRestaurant = false;

        Cursor cursor = db.query(distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
        // A null cursor and a cursor with no rows both give null; when a row is found the cursor
        // is closed after its columns are copied, so it is not left open either way.
        if ((cursor == null) || !cursor.moveToFirst()) {
            if (cursor != null) {
                cursor.close();
            }
            return null;
        } else {
            brandName = cursor.getString(cursor.getColumnIndex("name"));
            brandCountry = cursor.getString(cursor.getColumnIndex("countrycode"));
            isRestaurant = cursor.getInt(cursor.getColumnIndex("isrestaurant")) != 0;
            userId = cursor.getString(cursor.getColumnIndex("user_id"));

            cursor.close();

            ItemLocale brand = new ItemLocale(brandName, brandCountry, isRestaurant, userId);

            return brand;
        }
    }

    /**
     * The match count is taken before setTransactionSuccessful, which marks a transaction the
     * caller must already have opened; if that call throws, the catch keeps ret as computed. A
     * null userId is bound as the text "null".
     */
    public boolean deleteBrandByUserId(String userId) {
        String where = "user_id=?";
        boolean ret = false;

        try {
            int result = db.delete("brand", where, new String[]{String.valueOf(userId)});
            ret = result > 0;
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }
}
