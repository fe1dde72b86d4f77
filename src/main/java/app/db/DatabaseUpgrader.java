/*
 * Opens the app's SQLite database and moves its stored data version forward one step at a time.
 * open() creates the helper and the writable database once and keeps the database in a static
 * field. On a fresh database it imports an XML seed asset. It then reads the single config row and
 * runs each migration whose target is above the stored version. The in-memory config object is
 * updated as each step commits, so later checks see the new value and one open() can run the whole
 * chain. A pass that does not end at version 33 is reported through the crash logger.
 */
package app.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import app.db.dao.AppConfigDao;
import app.db.dao.EventTypeStore;
import app.db.dao.FavouriteDao;
import app.db.dao.IngestedEventStore;
import app.model.EventType;
import app.model.IngestedRef;
import app.model.Profile;
import app.model.RankedEntry;
import app.model.TrackedEvent;

import com.crashlytics.android.Crashlytics;
import com.teldanex.mysymptoms.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DatabaseUpgrader {

    /**
     * Static, so every instance's open() uses the context from the most recent constructor call.
     */
    private static Context context;

    /**
     * Shared by all instances; open() creates it only while it is null, so later opens reuse the
     * first writable database.
     */
    public static SQLiteDatabase database;
    public DatabaseHelper helper = null;

    /**
     * Assigned in open() before currentVersion() is first called; calling currentVersion() before
     * that would dereference null.
     */
    private AppConfigDao versionDao;

    /**
     * Every step opens its transaction through this wrapper; each call is matched by
     * endTransaction() in a finally block, so a thrown step never leaves a transaction open.
     */
    public static void beginTransaction(SQLiteDatabase database) {
        database.beginTransaction();
    }

    public DatabaseUpgrader(Context context) {
        DatabaseUpgrader.context = context;
    }

    /**
     * Returns null when the config table is empty, and open() then stops before the upgrade
     * steps.
     */
    private Profile currentVersion() {
        Profile row = null;
        // Only the first returned row is used as the version record; any further rows are ignored.
        ArrayList<Profile> rows = versionDao.query("");
        if (rows.size() > 0) {
            row = rows.get(0);
        }
        return row;
    }

    /**
     * Returns this on every path, including after a failed step, so the return value does not show
     * whether the chain reached 33.
     */
    public DatabaseUpgrader open() {
        if (helper == null) {
            helper = new DatabaseHelper(this, context);
        }
        if (database == null) {
            database = helper.getWritableDatabase();
        }

        // Assigned on every open, even when the database was already open from an earlier call.
        AppContextHolder.context = database;
        versionDao = new AppConfigDao(database);

        // Seeding needs both an empty config table and no Breakfast event type. If seed rows exist
        // but the config row is missing, nothing is imported, currentVersion() stays null and
        // open() returns below without upgrading.
        if (currentVersion() == null && needsInitialSeed(database)) {
            beginTransaction(database);
            try {
                XmlDataImporter dataImporter = new XmlDataImporter();
                // The seed import and the first config row commit together. If either throws, the
                // catch swallows the error and the transaction rolls back. The config table then
                // stays empty and open() returns at the null check below.
                dataImporter.importXml(context.getApplicationContext(), database, "data.xml");

                Profile version = new Profile(-1L, 2.0f, 0, -2, -1L, -1L, false, false);
                // This row becomes the version record that every step below reads and updates.
                versionDao.insertRow(version);

                database.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                database.endTransaction();
            }
        }

        // Read again because the seed block may have just inserted the row.
        Profile version = currentVersion();
        if (version == null) {
            return this;
        }

        // Each step runs only while the version is under its target. The step's work and its
        // version bump share one transaction, so a failure rolls back both and the step runs again
        // on the next open. A failure stops the chain so later steps do not commit a higher
        // version.
        if(version.version < 6) {
            beginTransaction(database);
            try {
                // UpgradeTo6 imports XML and CSV assets inside this same transaction, so a failure
                // there also undoes the version bump to 6.
                UpgradeTo6 upgrader = new UpgradeTo6(context, database);
                upgrader.importV4Data();

                // The local DAO shadows the field of the same name but works on the same database.
                AppConfigDao versionDao = new AppConfigDao(database);
                version.version = 6.0f;
                version.patch = 0;
                version.acceptedBeta = false;
                versionDao.updateRow(version);

                database.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
                return this;
            } finally {
                database.endTransaction();
            }
        }

        // Not gated by the stored version, so it runs on every open that gets past step 6. It
        // commits in its own transaction between steps 6 and 8.
        mergeDuplicateEventTypes();

        // Targets skip numbers, so a database stored at 8 goes straight to the check for 14. A
        // database stored at 20, for example, runs the steps to 21 through 32 and then 33 in this
        // one call.
        if(version.version < 8) {
            beginTransaction(database);
            try {
                Migration41 migration41 = new Migration41(context, database);
                migration41.migrate();

                AppConfigDao versionDao = new AppConfigDao(database);
                version.version = 8.0f;
                version.patch = 0;
                version.acceptedBeta = false;
                versionDao.updateRow(version);

                database.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
                return this;
            } finally {
                database.endTransaction();
            }
        }

        if(version.version < 14) {
            beginTransaction(database);
            try {
                AppConfigDao versionDao = new AppConfigDao(database);
                version.version = 14.0f;
                version.patch = 0;
                // Version 14 only sets acceptedBeta and runs no migration.
                version.acceptedBeta = true;
                versionDao.updateRow(version);

                database.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
                return this;
            } finally {
                database.endTransaction();
            }
        }

        // From here on acceptedBeta is not touched, so it keeps the value the step to 14 or an
        // earlier step left.
        if(version.version < 16) {
            beginTransaction(database);
            try {
                Migration45 migration45 = new Migration45(context, database);
                migration45.migrate();

                AppConfigDao versionDao = new AppConfigDao(database);
                version.version = 16.0f;
                version.patch = 0;
                versionDao.updateRow(version);

                database.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
                return this;
            } finally {
                database.endTransaction();
            }
        }

        if(version.version < 17) {
            beginTransaction(database);
            try {
                Migration47 migration47 = new Migration47(context, database);
                migration47.migrate();

                AppConfigDao versionDao = new AppConfigDao(database);
                version.version = 17.0f;
                version.patch = 0;
                versionDao.updateRow(version);

                database.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
                return this;
            } finally {
                database.endTransaction();
            }
        }

        if(version.version < 19) {
            beginTransaction(database);
            try {
                StressorMigration stressorMigration = new StressorMigration(context, database);
                stressorMigration.migrate();

                AppConfigDao versionDao = new AppConfigDao(database);
                version.version = 19.0f;
                version.patch = 0;
                versionDao.updateRow(version);

                database.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
                return this;
            } finally {
                database.endTransaction();
            }
        }

        if(version.version < 20) {
            beginTransaction(database);
            try {
                DataFixer dataFixer = new DataFixer(context, database);
                dataFixer.runFixes();

                AppConfigDao versionDao = new AppConfigDao(database);
                version.version = 20.0f;
                version.patch = 0;
                versionDao.updateRow(version);

                database.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
                return this;
            } finally {
                database.endTransaction();
            }
        }

        if(version.version < 21) {
            beginTransaction(database);
            try {
                UuidBackfill backfill = new UuidBackfill(context, database);
                backfill.reassignStressEvents();

                AppConfigDao versionDao = new AppConfigDao(database);
                version.version = 21.0f;
                version.patch = 0;
                versionDao.updateRow(version);

                database.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
                return this;
            } finally {
                database.endTransaction();
            }
        }

        if(version.version < 22) {
            beginTransaction(database);
            try {
                CountryBackfill backfill = new CountryBackfill(context, database);
                backfill.run();

                AppConfigDao versionDao = new AppConfigDao(database);
                version.version = 22.0f;
                version.patch = 0;
                versionDao.updateRow(version);

                database.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
                return this;
            } finally {
                database.endTransaction();
            }
        }

        if(version.version < 23) {
            beginTransaction(database);
            try {
                FactoryCopier backfill = new FactoryCopier(context, database);
                backfill.run();

                AppConfigDao versionDao = new AppConfigDao(database);
                version.version = 23.0f;
                version.patch = 0;
                versionDao.updateRow(version);

                database.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
                return this;
            } finally {
                database.endTransaction();
            }
        }

        if(version.version < 24) {
            beginTransaction(database);
            try {
                UserDataMigration userData = new UserDataMigration(context, database);
                userData.migrate();

                AppConfigDao versionDao = new AppConfigDao(database);
                version.version = 24.0f;
                version.patch = 0;
                versionDao.updateRow(version);

                database.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
                return this;
            } finally {
                database.endTransaction();
            }
        }

        if(version.version < 25) {
            beginTransaction(database);
            try {
                BaseItemFixer baseItemFixer = new BaseItemFixer(context, database);
                baseItemFixer.migrate();

                AppConfigDao versionDao = new AppConfigDao(database);
                version.version = 25.0f;
                version.patch = 0;
                versionDao.updateRow(version);

                database.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
                return this;
            } finally {
                database.endTransaction();
            }
        }

        if(version.version < 26) {
            beginTransaction(database);
            try {
                UnlinkedItemFixer unlinkedItemFixer = new UnlinkedItemFixer(context, database);
                unlinkedItemFixer.migrate();

                AppConfigDao versionDao = new AppConfigDao(database);
                version.version = 26.0f;
                version.patch = 0;
                versionDao.updateRow(version);

                database.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
                return this;
            } finally {
                database.endTransaction();
            }
        }

        if(version.version < 27) {
            beginTransaction(database);
            try {
                LegacySymptomFixV514 fixV514 = new LegacySymptomFixV514(context, database);
                fixV514.migrate();

                AppConfigDao versionDao = new AppConfigDao(database);
                version.version = 27.0f;
                version.patch = 0;
                versionDao.updateRow(version);

                database.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
                return this;
            } finally {
                database.endTransaction();
            }
        }

        if(version.version < 28) {
            beginTransaction(database);
            try {
                SyncStatusReset syncStatusReset = new SyncStatusReset(context, database);
                syncStatusReset.migrate();

                AppConfigDao versionDao = new AppConfigDao(database);
                version.version = 28.0f;
                version.patch = 0;
                versionDao.updateRow(version);

                database.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
                return this;
            } finally {
                database.endTransaction();
            }
        }

        if(version.version < 29) {
            beginTransaction(database);
            try {
                LegacySymptomFixV516 fixV516 = new LegacySymptomFixV516(context, database);
                fixV516.migrate();

                AppConfigDao versionDao = new AppConfigDao(database);
                version.version = 29.0f;
                version.patch = 0;
                versionDao.updateRow(version);

                database.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
                return this;
            } finally {
                database.endTransaction();
            }
        }

        if(version.version < 30) {
            beginTransaction(database);
            try {
                OwnerNameFixer nameFixer = new OwnerNameFixer(context, database);
                nameFixer.migrate();

                AppConfigDao versionDao = new AppConfigDao(database);
                version.version = 30.0f;
                version.patch = 0;
                versionDao.updateRow(version);

                database.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
                return this;
            } finally {
                database.endTransaction();
            }
        }

        // No step targets 31, so a database stored at 30 moves to 30 and then to 32 in one pass,
        // and one stored at exactly 31 runs only this step.
        if(version.version < 32) {
            beginTransaction(database);
            try {
                OwnerNameDefault nameDefault = new OwnerNameDefault(context, database);
                nameDefault.migrate();

                AppConfigDao versionDao = new AppConfigDao(database);
                version.version = 32.0f;
                version.patch = 0;
                versionDao.updateRow(version);

                database.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
                return this;
            } finally {
                database.endTransaction();
            }
        }
        // The upgrade to 33 only runs from exactly version 32
        float versionNumber = version.version;
        if(versionNumber == 32.0f && version.version < 33) {

            beginTransaction(database);
            try {
                // Unlike the earlier steps, a failure here is logged and does not return early. If
                // migrate() throws, the version stays 32 and the check below reports it a second
                // time.
                new MigrationV5(context, database).migrate();

                AppConfigDao versionDao = new AppConfigDao(database);
                version.version = 33.0f;
                version.patch = 0;
                versionDao.updateRow(version);

                database.setTransactionSuccessful();
            } catch (Exception e) {
                Crashlytics.b(SessionManager.createSessionStore().subjectName);
                Crashlytics.a("appDataVersion upgrade 33 failed");
                Crashlytics.logException(e);

                e.printStackTrace();
            } finally {
                database.endTransaction();
            }
        }

        // Report a data version that did not end at 33
        if(version.version != 33.0f) {
            Crashlytics.b(SessionManager.createSessionStore().subjectName);
            Crashlytics.a("appDataVersion incorrect (not 33): " + version.version);
            Crashlytics.logException(new Exception("appDataVersion"));
        }

        return this;
    }

    // Moves favourites and events of duplicate event types to the first type with that name, then deletes the duplicate
    private void mergeDuplicateEventTypes() {
        EventTypeStore typeDao = new EventTypeStore(database);

        // For each name, the first type met in this list is kept, so the list's order decides
        // which id survives.
        ArrayList<EventType> eventTypes = typeDao.queryTypesById("");
        // With ten or fewer event types nothing is merged, even if names repeat. With eleven or
        // more, the whole list is scanned.
        if(eventTypes.size() <= 10) {
            return;
        }

        beginTransaction(database);
        try
        {
            // typeMap holds the first id seen for each name; idMap maps that kept id to a later id
            // with the same name.
            HashMap<String, Long> typeMap = new HashMap<String, Long>();
            HashMap<Long, Long> idMap = new HashMap<Long, Long>();

            for (int i = 0; i < eventTypes.size(); i++) {
                EventType eventType = eventTypes.get(i);

                // Names are compared as exact Strings, so names that differ only in case or
                // spacing are treated as different types.
                if (typeMap.containsKey(eventType.name)) {
                    Long original = typeMap.get(eventType.name);
                    idMap.put(original, eventType.recordId);
                } else {
                    typeMap.put(eventType.name, eventType.recordId);
                }
            }

            IngestedRef ownerRef = SessionManager.createSessionStore();
            // Both DAOs are built with the current session's owner reference.
            FavouriteDao favouriteDao = new FavouriteDao(database, ownerRef);
            IngestedEventStore eventDao = new IngestedEventStore(database, ownerRef);

            for (Map.Entry<Long, Long> entry : idMap.entrySet()) {
                Long originalId = entry.getKey();
                Long duplicateId = entry.getValue();

                // The numeric id is concatenated into the selection; a duplicate id of 12 gives
                // ingestedeventtype_id=12.
                String favouriteSelection = "ingestedeventtype_id=" + duplicateId;
                ArrayList<RankedEntry> favourites = favouriteDao.queryFavourites(favouriteSelection);
                for (int i = 0; i < favourites.size(); i++) {
                    RankedEntry favourite = favourites.get(i);
                    // The kept type's id is written into startTime before the favourite is saved.
                    favourite.startTime = originalId;
                    favouriteDao.updateFavourite(favourite);
                }

                String eventSelection = "ingestedeventtype_id=" + duplicateId;
                ArrayList<TrackedEvent> events = eventDao.queryActiveWhere(eventSelection);
                for (int i = 0; i < events.size(); i++) {
                    TrackedEvent event = events.get(i);
                    // Each matching event gets the kept type id before markModified is called on
                    // it.
                    event.typeId = originalId;
                    eventDao.markModified(event);
                }

                // The duplicate is deleted only after its favourites and events have been
                // repointed. All of it commits together, so a failure leaves the duplicate and its
                // references unchanged.
                typeDao.deleteType(duplicateId);
            }

            database.setTransactionSuccessful();
        } catch (java.lang.Exception x)
        {
            // The error is printed and swallowed; open() carries on to the next step either way.
            x.printStackTrace();
        }
        finally
        {
            database.endTransaction();
        }
    }

    // True when the seed data has not been imported yet
    private boolean needsInitialSeed(SQLiteDatabase database) {
        EventTypeStore eventTypes = new EventTypeStore(database);
        String constraint = "name=\"Breakfast\"";
        // A Breakfast event type counts as proof that the seed import already ran; the method
        // returns true only when no such row is found.
        ArrayList<EventType> types = eventTypes.queryTypesByPosition(constraint);
        if (types.size() > 0) {
            return false;
        } else {
            return true;
        }
    }
}
