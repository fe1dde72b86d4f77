/*
 * Brings data from before version 6 forward. It marks existing reaction event types as symptoms,
 * imports an XML asset, reorders the Other category and event type, then imports three CSV assets.
 * It opens no transaction of its own, so when DatabaseUpgrader.open() runs it, all of this commits
 * or rolls back together with the version bump to 6.
 */
package app.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import app.db.dao.EventTypeStore;
import app.db.dao.IngestedCategoryDao;
import app.db.dao.ReactionEventTypeDao;
import app.model.EventType;
import app.model.IngestedEntry;
import app.model.IngestedRef;
import app.model.OrderedItem;
import app.export.DataImporter;

import com.teldanex.mysymptoms.SessionManager;

import java.util.ArrayList;

public class UpgradeTo6 {

    private IngestedCategoryDao categoryDao;
    private EventTypeStore eventTypeDao;
    private ReactionEventTypeDao reactionDao;

    private Context context;
    private SQLiteDatabase database;

    public UpgradeTo6(Context context, SQLiteDatabase database) {
        this.context = context;
        this.database = database;

        IngestedRef ownerRef = SessionManager.createSessionStore();

        categoryDao = new IngestedCategoryDao(database);
        eventTypeDao = new EventTypeStore(database);
        reactionDao = new ReactionEventTypeDao(database, ownerRef);
    }

    public void importV4Data() {
        // Each row whose issymptom flag is 0 is set to true and written back.
        ArrayList<IngestedEntry> entries = reactionDao.findWhere("issymptom=0");
        for (int i = 0; i < entries.size(); i++) {
            IngestedEntry entry = entries.get(i);

            entry.isSymptom = true;
            // Marked dirty so the symptom flag is picked up by sync.
            reactionDao.markDirtyAndUpdate(entry, true);
        }

        XmlDataImporter dataImporter = new XmlDataImporter();
        // Runs after the flag loop, so reaction event types added by this XML are not changed by
        // it. The handler skips reaction event types and categories whose names already exist.
        dataImporter.importXml(context, database, "v4data.xml");

        // Done after the import, so an Other category the XML has just added is also reordered; if
        // there is none, nothing changes.
        ArrayList<OrderedItem> categories = categoryDao.queryCategories("name=\"Other\"");

        if (categories.size() > 0) {
            OrderedItem category = categories.get(0);
            category.order = 7;

            categoryDao.updateCategory(category);
        }

        ArrayList<EventType> eventTypes = eventTypeDao.queryTypesByPosition("name=\"Other\"");

        if (eventTypes.size() > 0) {
            EventType eventType = eventTypes.get(0);
            eventType.sortOrder = 10;

            eventTypeDao.updateType(eventType);
        }

        // Each CSV goes through the same importSymptoms call, in the order shown.
        DataImporter v4Importer = new DataImporter(context, database);
        v4Importer.importSymptoms("v4medications.csv");
        v4Importer.importSymptoms("v4exercises.csv");
        v4Importer.importSymptoms("v4environment.csv");
    }
}
