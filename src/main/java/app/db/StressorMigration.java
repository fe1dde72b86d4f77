/*
 * Merges the factory items named 'Stress' into one record with a fixed uuid. It then gives every
 * non-factory ingested and serving-size row to the first user. moveStressItems points each match's
 * ingesteddetail rows at the fixed uuid, keeps the first match (moved into the 'Stressors'
 * category when that exists) and deletes the rest. migrate runs the merge before the ownership
 * update.
 */
package app.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import app.db.dao.IngestedCategoryDao;
import app.db.dao.IngestedLinkDao;
import app.db.dao.IngestedStore;
import app.db.dao.UserStore;
import app.model.IngestedItem;
import app.model.IngestedRef;
import app.model.OrderedItem;
import app.model.UserSettings;

import com.teldanex.mysymptoms.SessionManager;

import java.util.ArrayList;

public class StressorMigration {

    private SQLiteDatabase database;

    public StressorMigration(Context context, SQLiteDatabase database) {
        this.database = database;
        IngestedRef ingestedRef = SessionManager.createSessionStore();
        IngestedStore ingestedStore = new IngestedStore(database, ingestedRef);
        IngestedLinkDao linkDao = new IngestedLinkDao(database, ingestedRef);
    }

    private void assignFactoryOwner() {
        UserStore userStore = new UserStore(AppContextHolder.context, SessionManager.createSessionStore());
        ArrayList<UserSettings> users = userStore.getAllUsers();
        // With no users nothing is reassigned; with several, only users.get(0) receives the rows,
        // in the order getAllUsers returns them.
        if (users.size() > 0) {
            UserSettings user = users.get(0);
            // Every isfactory=0 row gets this user, whatever owner it had before.
            String sql = "UPDATE ingested SET user = '" + user.uuid + "' WHERE isfactory=0";
            database.execSQL(sql);
            sql = "UPDATE servingsize SET user = '" + user.uuid + "' WHERE isfactory=0";
            database.execSQL(sql);
        }
    }

    private void moveStressItems() {
        IngestedCategoryDao categoryDao = new IngestedCategoryDao(database);
        // Only the first category with that exact name is used; when none exists, stressorCat
        // stays null and the kept item's category is unchanged.
        ArrayList<OrderedItem> categories = categoryDao.queryCategories("name='Stressors'");
        OrderedItem stressorCat = null;
        if (categories.size() > 0) {
            stressorCat = categories.get(0);
        }

        boolean firstLog = true;
        IngestedStore ingestedStore = new IngestedStore(database, SessionManager.createSessionStore());
        ArrayList<IngestedItem> ingested = ingestedStore.queryByCondition("name='Stress' AND isfactory = 1");
        for (IngestedItem item: ingested) {
            String sql;
            // The first match is always kept; it moves to the Stressors category only when that
            // category exists.
            if (firstLog) {
                firstLog = false;
                // Detail rows are repointed before the kept item's uuid changes. Example: with
                // matches A, B and C, the details of all three end up on the fixed uuid, A is kept
                // under that uuid, and B and C are deleted.
                sql = "UPDATE ingesteddetail SET ingesteduuid = '644cea3e-b96d-424a-a570-9138477c7810' WHERE ingesteduuid = '" + item.uuid + "'";
                database.execSQL(sql);
                if (stressorCat != null) {
                    item.category2 = stressorCat.recordId;
                }
                item.uuid = "644cea3e-b96d-424a-a570-9138477c7810";
                // The update is keyed on the numeric id because the uuid was just replaced.
                ingestedStore.updateById(item, item.id);
            } else {
                sql = "UPDATE ingesteddetail SET ingesteduuid = '644cea3e-b96d-424a-a570-9138477c7810' WHERE ingesteduuid = '" + item.uuid + "'";
                database.execSQL(sql);
                // Deletion happens after this item's detail rows have been moved, so they are not
                // left pointing at the removed uuid.
                ingestedStore.deleteById(item.id);
            }
        }
        int i = ingested.size();
        i++;
    }

    public void migrate() {
        // Remove Stress factory items and establish new uuid
        moveStressItems();
        // Ownership is assigned after the merge, so it also covers rows the merge touched with
        // isfactory=0.
        assignFactoryOwner();
    }

}
