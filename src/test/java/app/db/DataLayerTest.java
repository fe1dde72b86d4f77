/*
 * Robolectric tests of the database the application opens at start-up, reached through the static
 * DatabaseUpgrader.database and the store and DAO classes built on it. Most tests read and write
 * that open database directly. The upgrade test rewinds the schema and version, then reopens the
 * database through DatabaseUpgrader and compares its tables with the schema taken before the
 * rewind. closeDatabase runs after each test and closes and clears the shared handle and the
 * session, so no test sees another test's database or signed-in user.
 */
package app.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.db.dao.AppConfigDao;
import app.db.dao.EventTypeStore;
import app.db.dao.IngestedCategoryDao;
import app.db.dao.IngestedDetailDao;
import app.db.dao.IngestedEventStore;
import app.db.dao.IngestedLinkDao;
import app.db.dao.IngestedStore;
import app.db.dao.ReactionDao;
import app.db.dao.ReactionEventDao;
import app.db.dao.ReactionEventTypeDao;
import app.db.dao.ServingSizeDao;
import app.db.dao.UserStore;
import app.diary.analysis.ParentChildSyncTask;
import app.model.EventType;
import app.model.IngestedDetail;
import app.model.IngestedItem;
import app.model.IngestedRef;
import app.model.IngredientLink;
import app.model.Profile;
import app.model.Reaction;
import app.model.ReactionDetail;
import app.model.TrackedEvent;
import app.model.UserSettings;

import com.teldanex.mysymptoms.SessionManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.TreeMap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The data layer as the application opens it: schema, factory data, upgrade steps and the DAOs.
 */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

    @After
    public void closeDatabase() {
        DatabaseUpgrader.database.close();
        DatabaseUpgrader.database = null;
        SessionManager.getInstance().clearSession();
    }

    /**
     * Maps each user table's name to its column names in declared order, each followed by a space,
     * leaving out SQLite's internal tables and android_metadata. Because a TreeMap keeps the
     * tables sorted, two maps are equal exactly when they hold the same tables with the same
     * columns in the same order.
     */
    private static TreeMap<String, String> schema(SQLiteDatabase db) {
        TreeMap<String, String> tables = new TreeMap<>();
        Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name NOT LIKE 'sqlite_%' AND name<>'android_metadata'", null);
        while (c.moveToNext()) {
            StringBuilder columns = new StringBuilder();
            Cursor info = db.rawQuery("PRAGMA table_info(" + c.getString(0) + ")", null);
            while (info.moveToNext()) {
                columns.append(info.getString(1)).append(' ');
            }
            info.close();
            tables.put(c.getString(0), columns.toString());
        }
        c.close();
        return tables;
    }

    @Test
    public void newDatabaseHasTheSchemaFactoryDataAndEveryDataStep() {
        // MySymptomsApplication.onCreate has opened it.
        SQLiteDatabase db = DatabaseUpgrader.database;
        // The SQLite schema version (32) and the version held in the config table (33.0) are
        // checked separately; the two values differ.
        assertEquals(32, db.getVersion());
        Profile version = (Profile) new AppConfigDao(db).query("").get(0);
        assertEquals(33.0f, version.version, 0f);
        assertEquals(1, new EventTypeStore(db).queryTypesByPosition("name=\"Breakfast\"").size());
        IngestedRef nobody = SessionManager.createSessionStore();
        assertTrue(new ReactionEventTypeDao(db, nobody).findWhere("name='Headache'").size() > 0);
        // The seed's items are filed under their categories.
        assertTrue(new IngestedStore(db, nobody).findByName("Bread").category2 > 0);
        assertEquals(6, new ServingSizeDao(db, nobody).queryList(null).size());
        // Each DAO reads every column it knows of.
        new UserStore(db, nobody).getAllUsers();
        new IngestedEventStore(db, nobody).queryWhere("");
        new ReactionEventDao(db, nobody).queryWhere("");
        new ReactionDao(db, nobody).queryReactions("");
        new IngestedDetailDao(db, nobody).queryDetails("");
        // queryLinks gets the always-true condition 1=1, so every link row is read.
        new IngestedLinkDao(db, nobody).queryLinks("1=1");
    }

    @Test
    public void newDatabaseHoldsTheRowsOfEachUpgradeStepsSeedFile() {
        SQLiteDatabase db = DatabaseUpgrader.database;
        IngestedRef nobody = SessionManager.createSessionStore();
        // v4medications, v4exercises, v4environment, v4_1_data, v4_1_foods, v4_1_supplements and
        // v5_2_data: items filed under their categories
        for (String item : new String[] {"Paracetamol", "Running", "Pollen", "Cheese", "Rice", "Magnesium", "Period"}) {
            // The item name doubles as the assertion message, so a failure names the item that is
            // missing from its category.
            assertTrue(item, new IngestedStore(db, nobody).findByName(item).category2 > 0);
        }
        assertEquals("ff09015d-0ea0-4345-99b9-5010fd326900", new IngestedStore(db, nobody).findByName("Period").uuid);
        assertEquals(1, new IngestedCategoryDao(db).queryCategories("name=\"Brands\"").size());
        // v4_5_data: a symptom, which Migration45 gives its fixed uuid
        assertEquals("Vomiting", ((app.model.IngestedEntry) new ReactionEventTypeDao(db, nobody).findWhere("uuid='d0db9979-94c0-4fb8-a95c-fb38c70df072'").get(0)).name);
        // Only the non-base ounce row is counted, so a base row with the same name would not
        // satisfy this check.
        assertEquals(1, new ServingSizeDao(db, nobody).queryList("name='ounce' AND isbase=0").size());
    }

    @Test
    public void recordsRoundTripForTheSessionUser() {
        SQLiteDatabase db = DatabaseUpgrader.database;
        UserStore users = new UserStore(db, SessionManager.createSessionStore());
        // createUser also makes the new user the session user; the next assertion compares the two
        // ids.
        UserSettings user = users.createUser("Jane", "secret", "jane@example.com");
        assertEquals(user.id, SessionManager.getInstance().getSession().id);
        // The user is found under the lower-case name jane. The password comes back in timeZone
        // and the e-mail in region, so these assertions pin that mapping.
        UserSettings stored = users.findByUsername("jane");
        assertEquals("secret", stored.timeZone);
        assertEquals("jane@example.com", stored.region);
        IngestedRef session = SessionManager.createSessionStore();
        // The factory symptoms were copied to the new user.
        assertTrue(new ReactionEventTypeDao(db, session).findWhere("user_id=" + user.id + " AND name='Nausea'").size() == 1);

        IngestedStore items = new IngestedStore(db, session);
        IngestedItem toast = new IngestedItem();
        toast.name = "Toast";
        toast.locale = session.uuid;
        items.insertInTransaction(toast);
        IngestedItem bread = items.findByName("Bread");
        IngestedLinkDao links = new IngestedLinkDao(db, session);
        // Links Toast as the parent of Bread with quantity 2; findChildUuids on Toast's uuid must
        // then return Bread's uuid.
        links.insertLinkInTransaction(new IngredientLink(-1, toast.uuid, bread.uuid, 2f, null, session.uuid));
        assertTrue(links.findChildUuids("ingestedparentuuid='" + toast.uuid + "'").contains(bread.uuid));

        EventType breakfast = (EventType) new EventTypeStore(db).queryTypesByPosition("name=\"Breakfast\"").get(0);
        IngestedEventStore events = new IngestedEventStore(db, session);
        // The event date is a fixed 1000000 ms, so the read-back can compare it exactly.
        TrackedEvent meal = new TrackedEvent(session, -1, new Date(), 0, false, null, new Date(1000000L), "with butter", breakfast.recordId, user.id);
        // The id returned by the insert becomes the event id of the detail created below, which
        // ties Toast to this meal.
        meal.id = events.insertInTransaction(meal);
        IngestedDetail detail = new IngestedDetail(-1, 0, 0, 1.5f, toast.uuid, meal.id, null);
        new IngestedDetailDao(db, session).insertDetailWithTransaction(detail);
        // As the entry screen does after storing a detail: the item's ingredients become findable.
        new ParentChildSyncTask().propagateOnce(toast, toast.uuid, 0, 0, 0);
        // The event is read back by its type id. Besides its notes and date, it must contain
        // Bread, although only Toast was stored as a detail.
        TrackedEvent found = (TrackedEvent) events.queryActiveWhere("ingestedeventtype_id=" + breakfast.recordId).get(0);
        assertEquals("with butter", found.notes);
        assertEquals(1000000L, found.date.getTime());
        assertTrue(found.containsItem(bread));
        found.notes = "plain";
        events.updateInTransaction(found);
        assertEquals("plain", events.findByUuid(meal.uuid).notes);
        events.deleteById(meal.id);
        assertNull(events.findByUuid(meal.uuid));

        ReactionEventDao reactions = new ReactionEventDao(db, session);
        // Symptoms follow the same pattern: an event dated 2000000 ms, then a Nausea detail with
        // intensity 4. The detail uses the event id and the new user's own copy of Nausea, not the
        // factory one.
        Reaction symptoms = new Reaction(-1, new Date(), 0, false, null, new Date(2000000L), "after lunch", user.id);
        symptoms.id = reactions.insertEvent(symptoms);
        long nausea = ((app.model.IngestedEntry) new ReactionEventTypeDao(db, session).findWhere("user_id=" + user.id + " AND name='Nausea'").get(0)).id;
        new ReactionDao(db, session).insertReactionInTransaction(new ReactionDetail(-1, 30, 4, symptoms.id, nausea, user.id));
        ArrayList details = new ReactionDao(db, session).queryReactions("reactionevent_id=" + symptoms.id);
        assertEquals(4, ((ReactionDetail) details.get(0)).intensity);
        assertEquals("after lunch", reactions.findByUuid(symptoms.uuid).notes);
        // The symptom details are deleted before the event itself; the checks that follow confirm
        // that both the details and the event are gone.
        reactions.deleteSymptoms(symptoms);
        reactions.deleteById(symptoms.id);
        assertTrue(new ReactionDao(db, session).queryReactions("reactionevent_id=" + symptoms.id).isEmpty());
        assertNull(reactions.findByUuid(symptoms.uuid));
    }

    @Test
    public void upgradeFromVersion22EndsWithTheTablesOfANewDatabase() {
        SQLiteDatabase db = DatabaseUpgrader.database;
        TreeMap<String, String> fresh = schema(db);
        // Version 22 had neither ingestedtoingested.user nor ingested.dcsub.
        db.execSQL("ALTER TABLE ingestedtoingested DROP COLUMN user");
        db.execSQL("ALTER TABLE ingested DROP COLUMN dcsub");
        db.setVersion(22);
        // Confirms that the rewind really changed the schema, so the final equality can hold only
        // if the upgrade restores both columns.
        assertFalse(schema(db).equals(fresh));
        // Closing and clearing the static handle before open makes DatabaseUpgrader start from the
        // rewound file at version 22.
        db.close();
        DatabaseUpgrader.database = null;
        new DatabaseUpgrader(RuntimeEnvironment.getApplication()).open();
        // After the upgrade, the tables must match those of a new database column for column, and
        // the version must be 32 again.
        assertEquals(fresh, schema(DatabaseUpgrader.database));
        assertEquals(32, DatabaseUpgrader.database.getVersion());
    }
}
