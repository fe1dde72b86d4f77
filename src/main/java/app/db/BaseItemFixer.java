/*
 * Clears dangling base-item references. For each user it loads that user's ingested items with a
 * non-empty baseitem and looks up the referenced item by uuid through the same store. When no such
 * item is found, it blanks the reference and saves the item.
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

public class BaseItemFixer {

    /**
     * Database handle supplied by the caller; the context argument is not stored.
     */
    private SQLiteDatabase database;

    public BaseItemFixer(Context context, SQLiteDatabase database) {
        this.database = database;
    }

    private void removeBaseItemOrphans() {
        UserStore userStore = new UserStore(AppContextHolder.context, SessionManager.createSessionStore());
        ArrayList<UserSettings> users = userStore.getAllUsers();
        for(UserSettings user : users) {
            // LENGTH(baseitem) > 0 skips both NULL and empty references, because LENGTH of NULL is
            // NULL and so fails the comparison.
            String condition = "user='" + user.uuid + "' AND LENGTH(baseitem) > 0";
            IngestedStore store = new IngestedStore(database, new IngestedRef(user));
            ArrayList<IngestedItem> items = store.query(condition, null);
            for (IngestedItem item: items) {
                IngestedItem baseItem = store.findByUuid(item.baseItemId);
                // A null result from findByUuid is read as a missing base item, so the item is
                // saved through updateMarked with a null baseItemId.
                if (baseItem == null) {
                    item.baseItemId = null;
                    store.updateMarked(item);
                }
            }
        }
    }

    public void migrate() {
        removeBaseItemOrphans();
    }
}
