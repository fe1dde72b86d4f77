/*
 * Inserts one ingestedtoingestedtype row. It takes the ingested uuid from a Marker's name and the
 * type id from its timestamp, and returns the new row id or -1 on failure.
 */
package app.db.dao;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import app.model.Marker;

public class IngestedTypeLinkDao {

    private SQLiteDatabase db;

    public IngestedTypeLinkDao(SQLiteDatabase db) {
        this.db = db;
    }

    public long insertTypeLink(Marker link) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("ingesteduuid", link.name);
        contentValues.put("ingestedtype_id", link.timestamp);

        long rowId = -1;
        try {
            rowId = db.insert("ingestedtoingestedtype", null, contentValues);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rowId;
    }
}
