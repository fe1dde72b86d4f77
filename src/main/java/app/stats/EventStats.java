package app.stats;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Figures for the diagnostic report the server can ask for. A report name is a table name, and its
 * entry holds the table's row count.
 */
public class EventStats {
    private SQLiteDatabase db;

    public EventStats(SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * Returns {"key": name, "value": row count}; the value is null when no table has that name.
     */
    public JSONObject getStatsForKey(String key) throws JSONException {
        JSONObject stats = new JSONObject();
        stats.put("key", key);
        // Set before the lookup, so an unknown name still yields a "value" key.
        stats.put("value", JSONObject.NULL);

        // The name is checked against the schema first, since a table name cannot be a parameter.
        Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name=?", new String[] { key });
        try {
            if (!c.moveToFirst())
                return stats;
        } finally {
            c.close();
        }

        // Reached only when key matched an existing table's name in sqlite_master.
        c = db.rawQuery("SELECT COUNT(*) FROM \"" + key + "\"", null);
        try {
            // COUNT(*) returns one row even for an empty table, which gives 0.
            if (c.moveToFirst())
                stats.put("value", c.getLong(0));
        } finally {
            c.close();
        }

        return stats;
    }
}
