/*
 * When exactly one user exists and that user's locale field is null, sets it to "Your" and saves
 * the user; otherwise nothing changes.
 */
package app.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import app.db.dao.UserStore;
import app.model.UserSettings;

import com.teldanex.mysymptoms.SessionManager;

import java.util.ArrayList;

public class OwnerNameDefault {

    /**
     * Both arguments are discarded; the user store is reached through AppContextHolder.context
     * instead.
     */
    public OwnerNameDefault(Context context, SQLiteDatabase database) {
    }

    private void nameSoleUserYour() {
        UserStore userStore = new UserStore(AppContextHolder.context, SessionManager.createSessionStore());
        ArrayList<UserSettings> users = userStore.getAllUsers();
        if(users.size() == 1) {
            UserSettings user = users.get(0);
            String locale = user.locale;
            // Only null triggers the update; an empty string is left as it is.
            if (locale == null) {
                user.locale = "Your";
                userStore.updateUser(user);
            }
        }
    }

    public void migrate() {
        nameSoleUserYour();
    }

}
