/*
 * Imports the bundled v4_7 XML. Then, for the first user only, it adds first-time hint flags to
 * that user's JSON attributes and assigns non-factory serving sizes to that user's uuid.
 */
package app.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import app.db.dao.UserStore;
import app.model.UserSettings;

import com.teldanex.mysymptoms.SessionManager;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Migration47 {
	
	private Context context;
	private SQLiteDatabase database;

	public Migration47(Context context, SQLiteDatabase db) {
		
		this.context = context;
		this.database = db;
	}

	private void addOrganizerFlags() {
		
		UserStore store = new UserStore(AppContextHolder.context, SessionManager.createSessionStore());
		ArrayList<UserSettings> users = store.getAllUsers();
		
		if (users.size()>0) {
			
			UserSettings user = users.get(0);
			
			try {
				JSONObject current = new JSONObject(user.userAttribs);

				JSONObject firstTime = new JSONObject();
				
				firstTime.accumulate("firstTime_OrganizerSearch", true);
				firstTime.accumulate("firstTime_IngredientQuantityDialog", true);
				firstTime.accumulate("firstTime_QuantityDialog", true);
				
				// accumulate adds the key when absent; if "firstTime" already exists, the values
				// are combined into a JSON array instead of replaced.
				current.accumulate("firstTime", firstTime);
				
				user.userAttribs = current.toString();
				
				store.updateUser(user);

			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			// This runs outside the try, so serving sizes are assigned even when the attributes
			// fail to parse.
			String setUser  = "UPDATE servingsize SET user = '" + user.uuid + "' WHERE isfactory=0";
			database.execSQL(setUser);
		}
	}
	
	public void migrate() {

		XmlDataImporter xml = new XmlDataImporter();
		xml.importXml(context, database, "v4_7_data.xml");

		addOrganizerFlags();
	}

}
