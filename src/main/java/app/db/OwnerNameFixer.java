/*
 * Runs two steps in a fixed order. First, every user's reaction event type rows get revision 0.
 * Then, if exactly one user exists and that user's locale is null or empty, the field is set to
 * "You" and saved. Each step loads the user list through its own UserStore.
 */
package app.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import app.db.dao.ReactionEventTypeDao;
import app.db.dao.UserStore;
import app.model.IngestedEntry;
import app.model.IngestedRef;
import app.model.UserSettings;

import com.teldanex.mysymptoms.SessionManager;

import java.util.ArrayList;

public class OwnerNameFixer {

    private SQLiteDatabase database;

    public OwnerNameFixer(Context context, SQLiteDatabase database) {
        this.database = database;
    }

    private void nameSoleUserYou() {
        UserStore userStore = new UserStore(AppContextHolder.context, SessionManager.createSessionStore());
        ArrayList<UserSettings> users = userStore.getAllUsers();
        if(users.size() == 1) {
            UserSettings user = users.get(0);
            String locale = user.locale;
            // Both null and "" qualify; a value such as a single space has length 1 and is kept.
            if ((locale == null) || (locale != null && locale.length() == 0)) {
                user.locale = "You";
                userStore.updateUser(user);
            }
        }
    }

    private void resetSymptomLinks() {
        UserStore userStore = new UserStore(AppContextHolder.context, SessionManager.createSessionStore());
        ArrayList<UserSettings> users = userStore.getAllUsers();
        for (UserSettings user : users) {
            // Clean up symptoms
            ReactionEventTypeDao reactionEventTypeDao = new ReactionEventTypeDao(database, new IngestedRef(user));
            // The DAO is scoped by the user's IngestedRef, and the condition also filters on the
            // numeric user.id.
            ArrayList<IngestedEntry> events = reactionEventTypeDao.findWhere("user_id=" + user.id);
            for (IngestedEntry event : events) {
                event.revision = 0;
                reactionEventTypeDao.updateRecord(event);
            }
        }
    }

    public void migrate() {
        // The revision reset runs before the rename, and the rename depends only on the user count
        // and the locale value.
        resetSymptomLinks();
        nameSoleUserYou();
    }
}
