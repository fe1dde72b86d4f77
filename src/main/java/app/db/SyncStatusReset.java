/*
 * For each user, resets sync data in three places. Non-factory ingested items that are parents in
 * ingestedtoingested get syncstatus 0 and a current lastmodified. Reaction events that have a
 * reaction with reactioneventtype_id 0, and analysis configs with reactioneventtype_id 0, get
 * lastmodified 0. The user's two lastSync preferences are then set to 0. migrate runs the pass
 * once.
 */
package app.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;

import app.db.dao.UserStore;
import app.model.UserSettings;

import com.teldanex.mysymptoms.SessionManager;

import java.util.ArrayList;
import java.util.Date;

public class SyncStatusReset {

    /**
     * Used only to open each user's SharedPreferences file, which is named by the uuid.
     */
    private Context context;
    private SQLiteDatabase database;

    public SyncStatusReset(Context context, SQLiteDatabase database) {
        this.context = context;
        this.database = database;
    }

    private void resetSyncStatus() {
        UserStore userStore = new UserStore(AppContextHolder.context, SessionManager.createSessionStore());
        ArrayList<UserSettings> users = userStore.getAllUsers();
        for (UserSettings user : users) {
            // Reset sync status of the user's ingested items that have ingredients
            Date lastModified = new Date();
            String sql = "update ingested" +
                    " set syncstatus = 0, lastmodified = " + lastModified.getTime() +
                    " where isfactory = 0 and user = '" + user.uuid + "'" +
                    " and uuid in (select distinct ingestedparentuuid" +
                    " from ingestedtoingested" +
                    " where user = '" + user.uuid + "')";
            database.execSQL(sql);
            // Both the outer and the inner filter use the numeric user.id, so only this user's
            // events that have a type-0 reaction are matched.
            sql = "update reactionevent set lastmodified = 0" +
                    " where user_id = " + user.id +
                    " and uuid in (select distinct e.uuid" +
                    " from reactionevent e, reaction r" +
                    " where r.reactionevent_id = e._id" +
                    " and r.reactioneventtype_id = 0" +
                    " and e.user_id = " + user.id + ")";
            database.execSQL(sql);
            sql = "update analysisconfig set lastmodified = 0 where user_id = " + user.id + " and reactioneventtype_id = 0";
            database.execSQL(sql);
            // Both keys are written in one synchronous commit whose result is not checked.
            SharedPreferences userSettings = context.getSharedPreferences(user.uuid, Context.MODE_PRIVATE);
            SharedPreferences.Editor prefsEditor = userSettings.edit();
            prefsEditor.putLong("lastSync_/private/outcome", 0);
            prefsEditor.putLong("lastSync_/private/analysisconfig", 0);
            prefsEditor.commit();
        }
    }
    public void migrate() {
        resetSyncStatus();
    }
}
