package app.diary.analysis;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.db.DatabaseUpgrader;
import app.db.dao.FlattenedDao;
import app.model.IngestedItem;
import app.model.IngestedRef;

import com.teldanex.mysymptoms.SessionManager;

import java.util.ArrayList;

/**
 * Keeps the flattened table in step with the ingredient links: the rows under an item list the
 * item itself and every ingredient below it, so the analysis finds the events that hold an item
 * through a recipe. A change to an item is carried up to every item that holds it.
 */
public class ParentChildSyncTask {
    /** Deepest ingredient level walked, which also ends the walk in a loop of links. */
    private static final int MAX_DEPTH = 5;

    /**
     * Rebuilds the rows of rootUuid, and of the items above it, in a transaction of its own.
     * Returns the rows written.
     */
    public int propagateOnce(IngestedItem item, String rootUuid, int depth, int upLevel, int written) {
        // Uses the static database set up by DatabaseUpgrader.
        SQLiteDatabase database = DatabaseUpgrader.database;
        DatabaseUpgrader.beginTransaction(database);
        try {
            written = propagateInTransaction(item, rootUuid, depth, upLevel, written);
            // Marked successful only when the whole walk returns, so a throw rolls back every row
            // it wrote.
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        return written;
    }

    /**
     * Within the caller's transaction: writes a row (rootUuid, uuid) for the item at depth below
     * rootUuid and for each of its ingredients; at depth 0 the old rows of rootUuid go first, and
     * each item holding rootUuid is rebuilt as well, up to MAX_DEPTH levels (upLevel counts them).
     * Returns written plus the rows written.
     */
    public int propagateInTransaction(IngestedItem item, String rootUuid, int depth, int upLevel, int written) {
        return propagate(item.uuid, rootUuid, depth, upLevel, written);
    }

    private int propagate(String uuid, String rootUuid, int depth, int upLevel, int written) {
        SQLiteDatabase database = DatabaseUpgrader.database;
        IngestedRef session = SessionManager.createSessionStore();
        FlattenedDao flattened = new FlattenedDao(database, session);
        if (depth == 0) {
            // The root's old rows go first, so ingredients that were unlinked drop out.
            flattened.deleteByParentUuid(rootUuid);
        }
        // The root also lists itself. When A holds B and B holds C, A's rows are (A,A), (A,B) and
        // (A,C).
        flattened.insertFlattened(rootUuid, uuid);
        written++;
        // Ingredients deeper than MAX_DEPTH are not listed, and this bound also ends a loop such
        // as A→B→A.
        if (depth < MAX_DEPTH) {
            for (String child : linked(database, "ingestedchilduuid", "ingestedparentuuid", uuid, session)) {
                written = propagate(child, rootUuid, depth + 1, upLevel, written);
            }
        }
        // Each item holding the root is rebuilt as a root of its own, up to MAX_DEPTH levels up.
        if (depth == 0 && upLevel < MAX_DEPTH) {
            for (String parent : linked(database, "ingestedparentuuid", "ingestedchilduuid", rootUuid, session)) {
                written = propagate(parent, parent, 0, upLevel + 1, written);
            }
        }
        return written;
    }

    private ArrayList<String> linked(SQLiteDatabase database, String column, String byColumn, String uuid, IngestedRef session) {
        ArrayList<String> uuids = new ArrayList<>();
        // Distinct uuids, only from the session user's links.
        Cursor cursor = database.query(true, "ingestedtoingested", new String[]{column}, byColumn + "=? AND user=?",
                new String[]{String.valueOf(uuid), String.valueOf(session.uuid)}, null, null, null, null);
        while (cursor.moveToNext()) {
            uuids.add(cursor.getString(0));
        }
        cursor.close();
        return uuids;
    }
}
