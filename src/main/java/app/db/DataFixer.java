/*
 * Repairs stored data in two passes started by runFixes. First, the first user's missing locale
 * and uuid are filled in. Then ingested items whose ingredient-name text is the literal 'null'
 * have that text rebuilt from their ingredient links. ingredientNamesFor builds the text by asking
 * the link store to describe the children of one parent item.
 */
package app.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import app.db.dao.IngestedLinkDao;
import app.db.dao.IngestedStore;
import app.db.dao.UserStore;
import app.model.IngestedItem;
import app.model.IngestedRef;
import app.model.UserSettings;

import com.teldanex.mysymptoms.SessionManager;

import java.util.ArrayList;
import java.util.UUID;

public class DataFixer {
	
	public DataFixer(Context context, SQLiteDatabase db) {
		
		IngestedRef session = SessionManager.createSessionStore();
		IngestedStore ingredientDao = new IngestedStore(db, session);
		IngestedLinkDao linkDao = new IngestedLinkDao(db, session);
	}
	
	private void fillIngredientNames() {
		
		IngestedStore ingredientDao = new IngestedStore(AppContextHolder.context, SessionManager.createSessionStore());
		// Matches the four-letter text 'null' stored in the column, not an SQL NULL.
		ArrayList<IngestedItem> items = ingredientDao.queryByCondition("ingredientnames='null'");
		
		for (int i = 0;i < items.size(); i++) {
			IngestedItem item = items.get(i);
			item.ingredientNames = ingredientNamesFor(item);
			ingredientDao.updateMarked(item);
		}
	}
	
	private void ensureUserDefaults() {
		
		UserStore store = new UserStore(AppContextHolder.context, SessionManager.createSessionStore());
		ArrayList<UserSettings> users = store.getAllUsers();
		
		// Only the first user returned is repaired; an empty store skips this pass.
		if (users.size()>0) {

			UserSettings user = users.get(0);
			
			if (user.locale == null) {
				user.locale = "You";
				// Each missing field is saved with its own update, so a user lacking both gets two
				// writes.
				store.updateUser(user);
			}
			
			if (user.uuid == null) {
				user.uuid = UUID.randomUUID().toString();
				store.updateUser(user);
			}
		}
	}
	
	public void runFixes() {
		
		ensureUserDefaults();
		fillIngredientNames();
	}

	private String ingredientNamesFor(IngestedItem item) {
		
		IngestedLinkDao linkDao = new IngestedLinkDao(AppContextHolder.context, SessionManager.createSessionStore());
		return linkDao.describeChildren("ingestedparentuuid='" + item.uuid + "'");
	}
}
