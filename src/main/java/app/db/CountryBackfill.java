/*
 * Writes the device's current country code into the JSON attributes of every stored user profile.
 * run delegates to setCountryInProfiles, which loads all users and rewrites and saves each one's
 * attribute string in turn.
 */
package app.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import app.db.dao.UserStore;
import app.model.UserSettings;

import com.teldanex.mysymptoms.SessionManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class CountryBackfill {

	public CountryBackfill(Context context, SQLiteDatabase db) {
		
		SessionManager.createSessionStore();
	}
	
	private void setCountryInProfiles() {
		
		UserStore store = new UserStore(AppContextHolder.context, SessionManager.createSessionStore());
		ArrayList<UserSettings> users = store.getAllUsers();

		Iterator pos = users.iterator();
		
		while (pos.hasNext()) {
			
			UserSettings user = (UserSettings) pos.next();
			
			try {
				JSONObject current = new JSONObject(user.userAttribs);
				
				// put overwrites any earlier "country" value; getCountry gives the default
				// locale's region code, e.g. "US", or an empty string when the locale has none.
				current.put("country", Locale.getDefault().getCountry());
				
				user.userAttribs = current.toString();
				
				store.updateUser(user);
				
			} catch (JSONException e) {
				// A profile whose attributes fail to parse is skipped, and the loop carries on
				// with the next user.
				e.printStackTrace();
			}
			
		}
	}
	
	public void run() {
		
		setCountryInProfiles();
	}
}
