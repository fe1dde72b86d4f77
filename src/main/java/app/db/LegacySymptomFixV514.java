/*
 * For every user, sets revision 0 on each reaction event type row and on each analysis config row
 * with a nonzero reactioneventtype_id. It then checks whether any of the user's reaction events
 * has a reaction with reactioneventtype_id 0. Only when one does are those events' lastmodified
 * values zeroed and the user's "lastSync_/private/outcome" preference set to 0. migrate runs the
 * whole pass once.
 */
package app.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import app.db.dao.AnalysisConfigDao;
import app.db.dao.ReactionEventTypeDao;
import app.db.dao.UserStore;
import app.model.AnalysisFilter;
import app.model.IngestedEntry;
import app.model.IngestedRef;
import app.model.UserSettings;

import com.teldanex.mysymptoms.SessionManager;

import java.util.ArrayList;

public class LegacySymptomFixV514 {
    /**
     * Used only to open the per-user SharedPreferences file whose name is the user's uuid.
     */
    private Context context;
    private SQLiteDatabase database;

    public LegacySymptomFixV514(Context context, SQLiteDatabase database) {
        this.context = context;
        this.database = database;
    }

    private void resetUserSymptomLinks() {
        UserStore userStore = new UserStore(AppContextHolder.context, SessionManager.createSessionStore());
        ArrayList<UserSettings> users = userStore.getAllUsers();
        for (UserSettings user : users) {
            // Clean up symptoms
            ReactionEventTypeDao reactionEventTypeDao = new ReactionEventTypeDao(database, new IngestedRef(user));
            // The DAO is scoped with an IngestedRef for the user, and the condition also filters
            // on the numeric user.id.
            ArrayList<IngestedEntry> events = reactionEventTypeDao.findWhere("user_id=" + user.id);
            for (IngestedEntry event : events) {
                event.revision = 0;
                reactionEventTypeDao.updateRecord(event);
            }

            AnalysisConfigDao analysisConfigDao = new AnalysisConfigDao(database, new IngestedRef(user));
            // Configs whose reactioneventtype_id is 0 keep their revision here.
            ArrayList<AnalysisFilter> configs = analysisConfigDao.findWhere("user_id=" + user.id + " and reactioneventtype_id != 0");
            for (AnalysisFilter filter : configs) {
                filter.revision = 0;
                analysisConfigDao.updateRecord(filter);
            }

            // Runs inside the loop after both revision resets, so each user is fully handled
            // before the next one starts.
            fixLegacyUserSymptomEvents(user);
        }
    }

    public void migrate() {
        resetUserSymptomLinks();
    }

    private void fixLegacyUserSymptomEvents(UserSettings user) {
        String sql = "select distinct e._id from reaction r, reactionevent e" +
                " where r.reactionevent_id = e._id" +
                " and r.reactioneventtype_id = 0" +
                " and r.user_id = " + user.id;
        Cursor cursor = database.rawQuery(sql, null);
        boolean exists = false;
        if (cursor != null) {
            // getCount is read only after moveToFirst succeeds, so a null or empty cursor leaves
            // exists false and the method returns with nothing changed.
            if (cursor.moveToFirst()) {
                exists = (cursor.getCount() > 0);
            }
        }
        if (!exists) {
            return;
        }
        Log.i("MigrationV5_14", "fixLegacyUserSymptomEvents: Needs fix");

        // The subquery repeats the check query, so exactly the event ids found above get
        // lastmodified 0.
        sql = "update reactionevent set lastmodified = 0" +
                " where _id in (select distinct e._id from reaction r, reactionevent e" +
                " where r.reactionevent_id = e._id" +
                " and r.reactioneventtype_id = 0" +
                " and r.user_id = " + user.id + ")";
        database.execSQL(sql);
        // commit writes the preference synchronously, and its boolean result is not checked.
        SharedPreferences userSettings = context.getSharedPreferences(user.uuid, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = userSettings.edit();
        prefsEditor.putLong("lastSync_/private/outcome", 0);
        prefsEditor.commit();
    }
}
