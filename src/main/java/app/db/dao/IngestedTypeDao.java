/*
 * Inserts one ingestedtype row built from a NameEntry: its name, value and timestamp go to the
 * description, name and languages_id columns. Returns the new row id, or -1 on failure.
 */
package app.db.dao;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import app.model.NameEntry;

public class IngestedTypeDao {

    private SQLiteDatabase db;

    public IngestedTypeDao(SQLiteDatabase db) {
        this.db = db;
    }

    public long insertType(NameEntry type) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("description", type.name);
        contentValues.put("name", type.value);
        contentValues.put("languages_id", type.timestamp);

        long rowId = -1;
        try {
            rowId = db.insert("ingestedtype", null, contentValues);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rowId;
    }
}
