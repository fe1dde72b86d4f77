/*
 * Brings stored data to a new layout in one call to migrate. It first makes sure three default
 * reaction event types exist for user id 0 and then for every stored user. Afterwards it adds a
 * Period category, a Period event type and imported symptom data. defaultTypeIds maps each default
 * type name to the fixed uuid it must carry and drives ensureDefaultTypes. addPeriod must follow
 * the CSV import inside it, because it copies the factory Period item that import is expected to
 * create, once for each user's locale.
 */
package app.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import app.db.dao.EventTypeStore;
import app.db.dao.IngestedCategoryDao;
import app.db.dao.IngestedStore;
import app.db.dao.ReactionEventTypeDao;
import app.db.dao.UserStore;
import app.model.EventType;
import app.model.IngestedEntry;
import app.model.IngestedItem;
import app.model.OrderedItem;
import app.model.UserSettings;

import app.export.DataImporter;

import com.teldanex.mysymptoms.SessionManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class MigrationV5 {
    private Context context;
    private SQLiteDatabase database;
    /**
     * Maps type name to uuid. It is a HashMap, so missing types are created in the map's iteration
     * order, not insertion order, and that order decides their positions.
     */
    private HashMap defaultTypeIds;

    public MigrationV5(Context context, SQLiteDatabase database) {
        this.context = context;
        this.database = database;
        this.defaultTypeIds = new HashMap();
        this.defaultTypeIds.put("Mood", "dd1d0031-d558-47a0-a4c5-f6a6fa545fb8");
        this.defaultTypeIds.put("Constipation", "3deff3a0-f9ad-4a25-97c5-aa26cac24fb2");
        this.defaultTypeIds.put("Gas", "68b9510a-420e-4108-b648-905466ace78f");
    }

    private void addPeriod() {
        Log.i("MigrationV5_2000", "addPeriod");
        OrderedItem orderedItem = new OrderedItem();
        orderedItem.label = "Period";
        orderedItem.order = 9;
        new IngestedCategoryDao(this.database).insertCategory(orderedItem);
        EventType eventType = new EventType();
        eventType.name = "Period";
        eventType.sortOrder = 12;
        new EventTypeStore(this.database).insertType(eventType);
        // Must run before the query below, which looks for the factory Period row this import is
        // expected to add.
        new DataImporter(this.context, this.database).importSymptoms("v5_2_data.csv");
        IngestedStore ingestedStore = new IngestedStore(this.database, SessionManager.createSessionStore());
        IngestedItem ingestedItem = null;
        // If several factory Period rows exist, only the first match is used.
        ArrayList periodItems = ingestedStore.queryByCondition("name='Period' AND isfactory = 1");
        if (periodItems.size() > 0) {
            ingestedItem = (IngestedItem) periodItems.get(0);
        }
        // Inserts the factory Period item once more for every user
        Iterator it = new UserStore(this.database, SessionManager.createSessionStore()).getAllUsers().iterator();
        while (it.hasNext()) {
            // One item object is reused for every user, and only its id and locale change between
            // inserts.
            ingestedItem.id = -1;
            ingestedItem.locale = ((UserSettings) it.next()).locale;
            ingestedStore.insertItem(ingestedItem);
        }
    }

    private void migrateAllUsers() {
        Iterator it = new UserStore(this.database, SessionManager.createSessionStore()).getAllUsers().iterator();
        while (it.hasNext()) {
            ensureDefaultTypes(((UserSettings) it.next()).id);
        }
    }

    public void migrate() {
        // User id 0 is settled before the per-user pass, and migrateAllUsers then covers each user
        // that UserStore returns.
        ensureDefaultTypes(0);
        migrateAllUsers();
        addPeriod();
    }

    private void ensureDefaultTypes(long userId) {
        ReactionEventTypeDao reactionEventTypeDao = new ReactionEventTypeDao(this.database, null);
        // MAX over no rows still returns one row holding NULL, which getInt reads as 0, so a user
        // with no types gets positions starting at 1.
        Cursor cursor = this.database.rawQuery("SELECT MAX(position) FROM reactioneventtype WHERE user_id = " + userId, null);
        int position = cursor.moveToFirst() ? cursor.getInt(0) : 0;
        cursor.close();
        for (Map.Entry entry : (Set<Map.Entry>) this.defaultTypeIds.entrySet()) {
            String name = (String) entry.getKey();
            // A name that already exists for this user is not added again, except in the Mood case
            // below.
            ArrayList existing = reactionEventTypeDao.findWhere("name = \"" + name + "\" AND user_id = " + userId);
            if (existing.size() < 1) {
                // Every default type except Mood is added as a symptom
                boolean isSymptom = !((String) entry.getValue()).equalsIgnoreCase("dd1d0031-d558-47a0-a4c5-f6a6fa545fb8");
                String uuid = (String) entry.getValue();
                // Each insert takes the next position after the current maximum. With a maximum of
                // 4 and Constipation and Gas both missing, they get 5 and 6 in map iteration
                // order.
                position++;
                insertSymptomType(reactionEventTypeDao, name, uuid, isSymptom, userId, position);
            } else if (name.equalsIgnoreCase("Mood") && !((IngestedEntry) existing.get(0)).uuid.equalsIgnoreCase("dd1d0031-d558-47a0-a4c5-f6a6fa545fb8")) {
                // A Mood type without the fixed uuid gets a second one that has it
                position++;
                insertSymptomType(reactionEventTypeDao, "Mood", "dd1d0031-d558-47a0-a4c5-f6a6fa545fb8", false, userId, position);
            }
        }
    }

    private void insertSymptomType(ReactionEventTypeDao reactionEventTypeDao, String name, String uuid, boolean isSymptom, long userId, int position) {
        IngestedEntry ingestedEntry = new IngestedEntry();
        ingestedEntry.name = name;
        ingestedEntry.uuid = uuid;
        ingestedEntry.creationTime = userId;
        ingestedEntry.isFactory = false;
        ingestedEntry.isItem = false;
        ingestedEntry.isLocked = false;
        ingestedEntry.position = position;
        ingestedEntry.isSymptom = isSymptom;
        // User id 0 gets a fixed epoch timestamp and revision 1, while any other user gets the
        // current time and revision 0.
        if (userId == 0) {
            ingestedEntry.lastModified = new Date(0);
            ingestedEntry.revision = 1;
        } else {
            ingestedEntry.lastModified = new Date();
            ingestedEntry.revision = 0;
        }
        ingestedEntry.id = reactionEventTypeDao.insert(ingestedEntry);
    }
}
