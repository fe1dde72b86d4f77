package app.db;

import android.database.sqlite.SQLiteDatabase;

/**
 * The open database for the upgrade steps that do not hold it themselves; DatabaseUpgrader.open
 * sets it.
 */
public class AppContextHolder {
    /**
     * Null until DatabaseUpgrader.open sets it; a step reading it earlier gets null.
     */
    public static SQLiteDatabase context;
}
