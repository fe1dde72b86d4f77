/*
 * For each user, finds that user's factory items with lastmodified > 0. For each one it checks
 * whether a row with the same uuid and no user exists. When none exists, the item's notEditable
 * flag is cleared and the item is saved through updateMarked.
 */
package app.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import app.db.dao.IngestedStore;
import app.db.dao.UserStore;
import app.model.IngestedItem;
import app.model.IngestedRef;
import app.model.UserSettings;

import com.teldanex.mysymptoms.SessionManager;

import java.util.ArrayList;

public class UnlinkedItemFixer {

    private SQLiteDatabase database;

    public UnlinkedItemFixer(Context context, SQLiteDatabase database) {
        this.database = database;
    }

    private void markUnmatchedFactoryItems() {
        UserStore userStore = new UserStore(AppContextHolder.context, SessionManager.createSessionStore());
        ArrayList<UserSettings> users = userStore.getAllUsers();
        for(UserSettings user : users) {
            // Factory rows with lastmodified 0 or below are not examined.
            String condition = "isfactory = 1 AND user='" + user.uuid + "' AND lastmodified > 0";
            IngestedStore store = new IngestedStore(database, new IngestedRef(user));
            ArrayList<IngestedItem> items = store.query(condition, null);
            for (IngestedItem item: items) {
                // user IS NULL selects shared copies; a result of size 0 means this user's item
                // has no shared row with the same uuid.
                ArrayList<IngestedItem> userMatch = store.query("uuid ='" + item.uuid + "' AND user IS NULL", null);
                if (userMatch.size() == 0) {
                    item.notEditable = false;
                    store.updateMarked(item);
                }
            }
        }
    }

    public void migrate() {
        markUnmatchedFactoryItems();
    }
}
