/*
 * Migrates per-user data in the fixed order set by migrate. syncAppInstanceId copies or creates
 * the shared "app_instance_id" preference, and copyUserLinks duplicates ingredient links whose
 * servingSizeName is missing. mergeDuplicateUser then moves everything owned by the user whose
 * locale is "You" or "Your" onto the user with id 2. It rewrites brands, favourites, ingested
 * items, links, events, reaction types and serving sizes, saves the kept user and deletes the
 * other.
 */
package app.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;

import app.db.dao.FavouriteDao;
import app.db.dao.IngestedLinkDao;
import app.db.dao.IngestedStore;
import app.db.dao.ReactionEventTypeDao;
import app.db.dao.UserStore;
import app.model.IngestedEntry;
import app.model.IngestedItem;
import app.model.IngestedRef;
import app.model.IngredientLink;
import app.model.RankedEntry;
import app.model.UserSettings;

import com.teldanex.mysymptoms.SessionManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

public class UserDataMigration {

    /**
     * Used for the per-user and "APP_INSTANCE" SharedPreferences files.
     */
    private Context context;
    private SQLiteDatabase database;

    public UserDataMigration(Context context, SQLiteDatabase database) {
        this.context = context;
        this.database = database;
    }

    /**
     * For every user, walks each of that user's ingested items and every link whose parent is that
     * item. A link is copied with servingSizeName set to the user's uuid when it has no
     * servingSizeName and findLinks finds no row for the same parent and child.
     */
    private void copyUserLinks() {
        UserStore userStore = new UserStore(AppContextHolder.context, SessionManager.createSessionStore());
        ArrayList<UserSettings> users = userStore.getAllUsers();
        for (UserSettings user : users) {
            // These DAOs are built from AppContextHolder.context rather than from the database
            // field.
            IngestedLinkDao linkDao = new IngestedLinkDao(AppContextHolder.context, new IngestedRef(user));
            IngestedStore ingestedStore = new IngestedStore(AppContextHolder.context, new IngestedRef(user));
            ArrayList<IngestedItem> parents = ingestedStore.queryByCondition("user='" + user.uuid + "'");
            for (IngestedItem parent: parents) {
                ArrayList<IngredientLink> links = linkDao.queryLinks("ingestedparentuuid='" + parent.uuid + "'");
                for (IngredientLink link: links) {
                    String servingSizeName = link.servingSizeName;
                    // null and the text "null" both count as missing, and equalsIgnoreCase also
                    // accepts "NULL".
                    if ((servingSizeName == null || servingSizeName.equalsIgnoreCase("null"))
                            && linkDao.findLinks("ingestedparentuuid='" + link.parentUuid + "' AND ingestedchilduuid='" + link.childUuid + "'").size() == 0) {
                        IngredientLink copyLink = link.copy();
                        copyLink.servingSizeName = user.uuid;
                        linkDao.insertLink(copyLink);
                    }
                }
            }
        }
    }

    /**
     * Finds one user whose locale is "You" or "Your" to remove and the user with id 2 to keep.
     * Only when both exist does it move all of the removed user's rows to the kept user, then
     * delete the removed user.
     */
    private void mergeDuplicateUser() {
        UserStore userStore = new UserStore(AppContextHolder.context, SessionManager.createSessionStore());
        ArrayList<UserSettings> users = userStore.getAllUsers();
        UserSettings initialUser = null;
        UserSettings defaultUser = null;
        for(UserSettings user : users) {
            if (user != null) {
                // Requires every non-null user to have a non-null locale, since equalsIgnoreCase
                // is called on it directly.
                if (user.locale.equalsIgnoreCase("You") || user.locale.equalsIgnoreCase("Your")) {
                    // A uuid stored as the text "null" is treated as no uuid.
                    if (user.uuid != null && user.uuid.equalsIgnoreCase("null")) {
                        user.uuid = null;
                    }
                    // If several users match, the last one in list order becomes the user to
                    // remove.
                    defaultUser = user;
                } else {
                    // Only id 2 can be kept, and only when its locale is neither "You" nor "Your".
                    if (user.id == 2) {
                        if (user.uuid != null && user.uuid.equalsIgnoreCase("null")) {
                            user.uuid = null;
                        }
                        initialUser = user;
                    }
                }
            }
        }
        // If either user was not found, the method changes nothing.
        if (initialUser != null && defaultUser != null) {
            boolean uuidNull = false;
            // A kept user without a uuid gets a random one, and factory items are copied under it
            // before any rows are moved; uuidNull records this so later steps also claim rows
            // whose owner is NULL.
            if (initialUser.uuid == null) {
                uuidNull = true;
                initialUser.uuid = UUID.randomUUID().toString();
                copyFactoryItems(initialUser);
            }

            // Makes the kept user the default login user in appconfig row 1.
            String sql = "UPDATE appconfig SET defaultloginuser_id = " + initialUser.id + " WHERE _id = 1";
            database.execSQL(sql);
            // Rows are moved by uuid only when the removed user has one; otherwise only the
            // uuidNull step below can move ownerless rows.
            if (defaultUser.uuid != null) {
                sql = "UPDATE brand SET user_id = '" + initialUser.uuid + "' WHERE user_id ='" + defaultUser.uuid + "'";
                database.execSQL(sql);
            }
            if (uuidNull) {
                sql = "UPDATE brand SET user_id = '" + initialUser.uuid + "' WHERE user_id IS NULL";
                database.execSQL(sql);
            }
            FavouriteDao favouriteDao = new FavouriteDao(AppContextHolder.context, new IngestedRef(initialUser));
            ArrayList<RankedEntry> favourites = favouriteDao.queryFavourites("user_id=" + defaultUser.id);
            for (RankedEntry favourite: favourites) {
                // Matches favourite.label against ingesteduuid and favourite.startTime against
                // ingestedeventtype_id among the kept user's favourites.
                ArrayList<RankedEntry> originals = favouriteDao.queryFavourites("ingesteduuid='" + favourite.label + "' AND ingestedeventtype_id=" + favourite.startTime + " AND user_id=" + initialUser.id);
                if (originals.size() > 0) {
                    RankedEntry original = originals.get(0);
                    // On a match, ranks are added (for example 3 + 5 gives 8) and the removed
                    // user's row is deleted. Otherwise the row's endTime is set to the kept user's
                    // id and the row is saved.
                    original.rank += favourite.rank;
                    favouriteDao.updateFavourite(original);
                    favouriteDao.deleteFavourite(favourite.recordId);
                } else {
                    favourite.endTime = initialUser.id;
                    favouriteDao.updateFavourite(favourite);
                }
            }

            if (defaultUser.uuid != null) {
                sql = "UPDATE ingested SET user = '" + initialUser.uuid + "' WHERE user ='" + defaultUser.uuid + "' AND isfactory = 0";
                database.execSQL(sql);
            }
            if (uuidNull) {
                sql = "UPDATE ingested SET user = '" + initialUser.uuid + "' WHERE user IS NULL AND isfactory = 0";
                database.execSQL(sql);
            }
            IngestedLinkDao linkDao = new IngestedLinkDao(AppContextHolder.context, new IngestedRef(initialUser));
            // An empty condition is passed, so every link this DAO returns is considered.
            ArrayList<IngredientLink> links = linkDao.queryLinks("");
            for (IngredientLink link: links) {
                // A link is copied only when no row with the same parent and child already belongs
                // to the kept user's uuid.
                ArrayList<IngredientLink> originals = linkDao.queryLinks("ingestedparentuuid='" + link.parentUuid + "' AND ingestedchilduuid='" + link.childUuid + "' AND user='" + initialUser.uuid + "'");
                if (originals.size() <= 0) {
                    IngredientLink copyLink = link.copy();
                    copyLink.servingSizeName = initialUser.uuid;
                    linkDao.insertLink(copyLink);
                }
            }

            // Events, reactions and reaction events use numeric user ids, so plain SQL moves them
            // all at once.
            sql = "UPDATE ingestedevent SET user_id = " + initialUser.id + " WHERE user_id = " + defaultUser.id;
            database.execSQL(sql);
            sql = "UPDATE reaction SET user_id = " + initialUser.id + " WHERE user_id = " + defaultUser.id;
            database.execSQL(sql);
            sql = "UPDATE reactionevent SET user_id = " + initialUser.id + " WHERE user_id = " + defaultUser.id;
            database.execSQL(sql);

            ReactionEventTypeDao reactionEventTypeDao = new ReactionEventTypeDao(AppContextHolder.context, new IngestedRef(initialUser));
            ArrayList<IngestedEntry> events = reactionEventTypeDao.findWhere("user_id=" + defaultUser.id);
            // If the kept user has a type with the same name, reactions are repointed to it and
            // the duplicate is deleted. Otherwise the type's creationTime is set to the kept id
            // and it is saved through markDirtyAndUpdate.
            for (IngestedEntry event: events) {
                // Quotes in the name are doubled so the SQL literal stays intact
                ArrayList<IngestedEntry> originals = reactionEventTypeDao.findWhere("name='" + (event.name != null ? event.name.replace("'", "''") : null) + "' AND user_id=" + initialUser.id);
                if (originals.size() > 0) {
                    // Reactions are repointed before the delete, so none keep the deleted type's
                    // id.
                    sql = "UPDATE reaction SET reactioneventtype_id = " + originals.get(0).id + " WHERE reactioneventtype_id = " + event.id;
                    database.execSQL(sql);
                    reactionEventTypeDao.deleteById(event.id);
                } else {
                    event.creationTime = initialUser.id;
                    reactionEventTypeDao.markDirtyAndUpdate(event, false);
                }
            }

            if (defaultUser.uuid != null) {
                sql = "UPDATE servingsize SET user = '" + initialUser.uuid + "' WHERE user ='" + defaultUser.uuid + "' AND isfactory = 0";
                database.execSQL(sql);
            }
            if (uuidNull) {
                sql = "UPDATE servingsize SET user = '" + initialUser.uuid + "' WHERE user IS NULL AND isfactory = 0";
                database.execSQL(sql);
            }
            // Saving also stores any uuid assigned above; the removed user is deleted last, after
            // all of its rows have moved.
            initialUser.lastModified = new Date();
            userStore.updateUser(initialUser);
            userStore.deleteUser(defaultUser.id);
        }
    }

    /**
     * With exactly one user, copies that user's non-null "app_instance_id" preference into the
     * shared "APP_INSTANCE" file. With more than one user, writes a fresh random UUID there. With
     * none, it writes nothing.
     */
    private void syncAppInstanceId() {
        UserStore userStore = new UserStore(AppContextHolder.context, SessionManager.createSessionStore());
        ArrayList<UserSettings> users = userStore.getAllUsers();
        if (users.size() == 1) {
            for (UserSettings user : users) {
                // A user without a uuid has no preference file to read, so nothing is copied.
                if (user.uuid != null) {
                    SharedPreferences userSettings = context.getSharedPreferences(user.uuid, Context.MODE_PRIVATE);
                    if (userSettings.contains("app_instance_id")) {
                        String instanceId = userSettings.getString("app_instance_id", null);
                        if (instanceId != null) {
                            SharedPreferences preferences = context.getSharedPreferences("APP_INSTANCE", Context.MODE_PRIVATE);
                            SharedPreferences.Editor preferenceEditor = preferences.edit();
                            preferenceEditor.putString("app_instance_id", instanceId);
                            preferenceEditor.commit();
                        }
                    }
                }
            }
        } else if (users.size() > 1){
            // The new random value replaces any stored instance id.
            String instanceId = UUID.randomUUID().toString();
            SharedPreferences userSettings = context.getSharedPreferences("APP_INSTANCE", Context.MODE_PRIVATE);
            SharedPreferences.Editor preferenceEditor = userSettings.edit();
            preferenceEditor.putString("app_instance_id", instanceId);
            preferenceEditor.commit();
        }
    }

    public void migrate() {
        // Users are counted before mergeDuplicateUser deletes one, so a two-user install receives
        // a new random instance id.
        syncAppInstanceId();
        copyUserLinks();
        mergeDuplicateUser();
    }

    /**
     * Copies every shared factory ingested row (isfactory 1, user NULL) under the given user's
     * uuid, keeping its uuid and all other columns. It then copies the ownerless links whose
     * parent is such a row, stamping them with the same uuid. mergeDuplicateUser calls it only
     * right after assigning a new uuid.
     */
    private void copyFactoryItems(UserSettings user) {
        String sql;
        // Copy factory items into this user
        sql = "INSERT INTO ingested (uuid, description, frequency, iscommonallergen, isfactory, isitem, name, " +
                "numberofingestedevents, suspectcount, barcode, brand, ingredientcount, usage, baseitem, " +
                "ingredientnames, creationdate, isincloud, accuracyscore, ingestedcategory_id, languages_id, " +
                "lastmodified, syncstatus, deleted, user, clean)" +
                " SELECT uuid, description, frequency, iscommonallergen, isfactory, isitem, name, " +
                "numberofingestedevents, suspectcount, barcode, brand, ingredientcount, usage, baseitem, " +
                "ingredientnames, creationdate, isincloud, accuracyscore, ingestedcategory_id, languages_id, " +
                "lastmodified, syncstatus, deleted, '" + user.uuid + "', clean" +
                " FROM ingested" +
                " WHERE isfactory = 1" +
                " AND user IS NULL";
        database.execSQL(sql);

        // The join on ingestedparentuuid limits the copy to links whose parent is a shared factory
        // item.
        sql = "INSERT INTO ingestedtoingested (ingestedparentuuid, ingestedchilduuid, quantity, servingsizeuuid, user)" +
                " SELECT i2i.ingestedparentuuid, i2i.ingestedchilduuid, i2i.quantity, i2i.servingsizeuuid, '" + user.uuid + "'" +
                " FROM ingestedtoingested i2i, ingested i" +
                " WHERE i.isfactory = 1" +
                " AND i.user IS NULL" +
                " AND ingestedparentuuid = i.uuid" +
                " AND i2i.user IS NULL";
        database.execSQL(sql);
    }
}
