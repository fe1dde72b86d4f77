/*
 * Reads and writes the appconfig table, with one row per Profile. The single-row insert and update
 * helpers catch their own errors and report -1 or false. The WithTransaction variants wrap those
 * helpers in a transaction that commits unless an exception escapes. query rebuilds Profiles from
 * the rows matched by a raw selection string.
 */
package app.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.db.DatabaseUpgrader;
import app.model.Profile;

import java.util.ArrayList;

public class AppConfigDao {
    private SQLiteDatabase database;

    public AppConfigDao(SQLiteDatabase database) {
        this.database = database;
    }

    public long insertRow(Profile profile) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("appdataversion", profile.version);
        // The same field-to-column mapping is repeated in updateRow and read back in query, so
        // keep all three in step. defaultloginuser_id is written from profile.revision.
        contentValues.put("upgradestep", profile.patch);
        contentValues.put("reviewateventnumber", profile.reviewAtEventNumber);
        // Booleans are stored by SQLite as 1 or 0, and query reads any nonzero value as true.
        contentValues.put("acceptedterms", profile.acceptedTerms);
        contentValues.put("acceptedbeta", profile.acceptedBeta);
        contentValues.put("defaultloginuser_id", profile.revision);
        contentValues.put("user_id", profile.userId);
        try {
            return this.database.insert("appconfig", null, contentValues);
        }
        catch(Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    public long insertWithTransaction(Profile profile) {
        long id = -1L;
        // Commits even when insertRow returned -1, because that failure is caught inside
        // insertRow. Only an exception escaping insertRow rolls back.
        DatabaseUpgrader.beginTransaction(this.database);
        try {
            id = this.insertRow(profile);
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

    public boolean updateRow(Profile profile) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("appdataversion", profile.version);
        contentValues.put("upgradestep", profile.patch);
        contentValues.put("reviewateventnumber", profile.reviewAtEventNumber);
        contentValues.put("acceptedterms", profile.acceptedTerms);
        contentValues.put("acceptedbeta", profile.acceptedBeta);
        contentValues.put("defaultloginuser_id", profile.revision);
        contentValues.put("user_id", profile.userId);
        boolean z = true;
        try {
            // Returns true only when a row with this id was changed. Zero rows or an exception
            // give false.
            if(this.database.update("appconfig", contentValues, "_id=" + profile.id, null) > 0) {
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

    public boolean updateWithTransaction(Profile profile) {
        boolean z = false;
        DatabaseUpgrader.beginTransaction(this.database);
        try {
            z = this.updateRow(profile);
            this.database.setTransactionSuccessful();
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        finally {
            this.database.endTransaction();
        }
        return z;
    }

    /**
     * Returns true when at least one row for the user was deleted. It marks the current
     * transaction successful, so it expects to run inside a transaction that the caller opens and
     * ends.
     */
    public boolean deleteForUser(long userId) {
        boolean z = false;
        try {
            if(this.database.delete("appconfig", "user_id=" + userId, null) > 0) {
                z = true;
            }
            this.database.setTransactionSuccessful();
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        return z;
    }

    public ArrayList query(String selection) {
        String[] columns = new String[]{"_id", "appdataversion", "upgradestep", "reviewateventnumber", "acceptedterms",
                "acceptedbeta", "defaultloginuser_id", "user_id"};
        ArrayList result;
        ArrayList profiles = new ArrayList();
        // A plain query, not DISTINCT. The selection string is used as given, and null returns
        // every row.
        Cursor cursor = this.database.query("appconfig", columns, selection, null, null, null, null, null);
        if(cursor != null) {
            if(cursor.moveToFirst()) {
                // Loops once per row. result is set on each pass so the break returns the filled
                // list, and an empty or null cursor yields an empty list.
                for(int i = 0; true; ++i) {
                    result = profiles;
                    if(i >= cursor.getCount()) {
                        break;
                    }
                    long id = cursor.getLong(cursor.getColumnIndex("_id"));
                    // appdataversion is read back as a float.
                    float appDataVersion = cursor.getFloat(cursor.getColumnIndex("appdataversion"));
                    int upgradeStep = cursor.getInt(cursor.getColumnIndex("upgradestep"));
                    int reviewAtEventNumber = cursor.getInt(cursor.getColumnIndex("reviewateventnumber"));
                    boolean acceptedTerms = true;
                    if(cursor.getInt(cursor.getColumnIndex("acceptedterms")) == 0) {
                        acceptedTerms = false;
                    }
                    boolean acceptedBeta = cursor.getInt(cursor.getColumnIndex("acceptedbeta")) == 0 ? false : true;
                    long defaultLoginUserId = cursor.getLong(cursor.getColumnIndex("defaultloginuser_id"));
                    long userId = cursor.getLong(cursor.getColumnIndex("user_id"));
                    // The constructor order differs from the column order: defaultloginuser_id and
                    // user_id come before the two booleans.
                    profiles.add(new Profile(id, appDataVersion, upgradeStep, reviewAtEventNumber, defaultLoginUserId, userId, acceptedTerms, acceptedBeta));
                    cursor.moveToNext();
                }
            }
            else {
                result = profiles;
            }
            cursor.close();
            return result;
        }
        result = profiles;
        return result;
    }
}
