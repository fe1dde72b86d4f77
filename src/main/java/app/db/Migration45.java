/*
 * Imports the bundled v4_5 XML, binds existing data to the first user and gives synced records
 * uuids. When a user exists, migrate takes these steps in order. It gives the user a uuid if
 * missing and stamps it on non-factory ingested rows. It copies the shared reaction event types
 * into user-owned ones and repoints reactions to them. It writes the uuid into the ingested items'
 * locale field and saves the user. Reaction event types then get fixed uuids looked up by name,
 * and tracked events, reactions and analysis filters get uuids where missing, all with revision 0
 * and a zero lastModified.
 */
package app.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import app.db.dao.AnalysisConfigDao;
import app.db.dao.IngestedStore;
import app.db.dao.ReactionEventDao;
import app.db.dao.ReactionEventTypeDao;
import app.db.dao.IngestedEventStore;
import app.db.dao.UserReactionStore;
import app.db.dao.UserStore;
import app.model.AnalysisFilter;
import app.model.IngestedEntry;
import app.model.IngestedItem;
import app.model.IngestedRef;
import app.model.Reaction;
import app.model.SyncState;
import app.model.TrackedEvent;
import app.model.UserSettings;

import com.teldanex.mysymptoms.SessionManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class Migration45 {
	
	private Context context;
	private SQLiteDatabase database;
	/**
	 * Maps a symptom name to the fixed uuid it receives, so the same name yields the same uuid on
	 * every run; lookups are exact and case-sensitive.
	 */
	private HashMap<String, String> factoryUuids;
	
	public Migration45(Context context, SQLiteDatabase db) {
		
		this.context = context;
		this.database = db;
		this.factoryUuids = new HashMap<String, String>();
		
		factoryUuids.put("Nausea", "af7738c4-1da5-4de8-a22a-a13f97410733");
		factoryUuids.put("Vomiting", "d0db9979-94c0-4fb8-a95c-fb38c70df072");
		factoryUuids.put("Diarrhea", "08d9d9c6-b4e3-45b4-9ba6-10273ec49b37");
		factoryUuids.put("Stomach pain", "b2e9a316-0cc6-4172-b9e6-48ac9ba679ec");
		factoryUuids.put("Headache", "1473d1d2-4608-4f80-aea9-064e7594afa0");
		factoryUuids.put("Bloating", "5b76d650-f2a2-42f4-9480-8d1535689131");
		factoryUuids.put("Eczema", "a3f79e33-2d06-4835-b33b-bdfa5f1fa8eb");
		factoryUuids.put("Bowel Movement", "f6dbf6e9-93b1-4d93-b837-50f7491b64de");
		factoryUuids.put("Energy", "eb6d5313-3296-43dd-bc8d-2fb553d23282");
		factoryUuids.put("Sleep Quality", "7e549479-dfab-4bf9-bea5-34b04844d84a");
		factoryUuids.put("Hayfever", "c01b6215-28ae-45e6-94d6-e81e324c8032");
		factoryUuids.put("Asthma", "ee9555c8-0ce5-4516-b085-ac11740d6172");
		factoryUuids.put("Heartburn", "0d9f94f4-c0f6-460e-a5c5-5f9a33db0a63");
	}

	
	private void linkIngredientsToUser(UserSettings user) {
		IngestedRef ref = SessionManager.createSessionStore();
		IngestedStore db = new IngestedStore(database, ref);
		// Every item returned for the empty condition gets the user's uuid in its locale field,
		// not only items already tied to the user.
		Iterator iter = db.queryByCondition("").iterator();
		
		while (iter.hasNext()) {
			IngestedItem item =(IngestedItem)iter.next();
			item.locale = user.uuid;
			db.updateRecord(item);
		}
	}
	
	private void fillMissingUuidsB() {
		
		IngestedEventStore db = new IngestedEventStore(database, SessionManager.createSessionStore());
		Iterator iter = db.queryActiveWhere("").iterator();
		
		while (iter.hasNext()) {
			TrackedEvent item = (TrackedEvent)iter.next();
			
			if (item.uuid == null) {
				item.uuid = UUID.randomUUID().toString();
			}
			
			// Revision 0 and lastModified new Date(0), the epoch, are set on every record, whether
			// its uuid was kept or generated.
			item.revision = 0;
			item.lastModified = new Date(0);

			db.updateRecord(item);
		}
	}
	
	private void copyReactionEventTypes(UserSettings user) {
		
		ReactionEventTypeDao typeDao = new ReactionEventTypeDao(database, SessionManager.createSessionStore());
		UserReactionStore oldTypes = new UserReactionStore(database);
		
		// user_id = 0 selects the shared types; each is copied only when this user has no type
		// with the same name yet.
		Iterator iter = typeDao.findWhere("user_id = 0").iterator();
		
		while(iter.hasNext()) {
			IngestedEntry oldType = (IngestedEntry)iter.next();
			
			// Quotes are doubled for SQL, e.g. Cat's eye is matched as 'Cat''s eye'; a null name
			// becomes the text 'null'.
			if (typeDao.findWhere("name='" + String.valueOf(oldType.name).replace("'", "''") + "' AND user_id=" + user.id).size()<1) {

				// Copy reaction type
				IngestedEntry newType = new IngestedEntry();

				newType.creationTime = user.id;
				newType.name = oldType.name;
				newType.uuid = UUID.randomUUID().toString();
				newType.lastModified = new Date();
				newType.revision = 0;
				newType.isSymptom = oldType.isSymptom;
				
				ArrayList<SyncState> oldSyncs = oldTypes.queryUserReactions("reactioneventtype_id=" + oldType.id +
																		   " AND user_id=" + user.id);
				
				// When the user has stored rows for the old type, the first one supplies the flags
				// and position; otherwise the shared type supplies them.
				if (oldSyncs.size()>0) {
					SyncState oldSync = oldSyncs.get(0);
					if (oldSync != null) {
						newType.isFactory = oldSync.isDirty;
						newType.isItem = oldSync.isSynced;
						newType.isLocked = oldSync.isPending;
						newType.position = oldSync.retryCount;
					}
				} else {
					newType.isFactory = oldType.isFactory;
					newType.isItem = oldType.isItem;
					newType.isLocked = oldType.isLocked;
					newType.position = oldType.position;
				}
				
				// The new row id feeds the UPDATE below, which moves every reaction off the shared
				// type onto the user's copy.
				newType.id = typeDao.insertInTransaction(newType);
				
				String sqlString = "UPDATE reaction SET reactioneventtype_id=" + newType.id +
								   " WHERE reactioneventtype_id=" + oldType.id;
				database.execSQL(sqlString);
			}
		}
	}
	
	private void assignFactoryUuids() {
		
		ReactionEventTypeDao typeDao = new ReactionEventTypeDao(database, SessionManager.createSessionStore());
		Iterator iter = typeDao.findWhere("").iterator();
		
		while (iter.hasNext()) {
			
			IngestedEntry node = (IngestedEntry)iter.next();
			
			// Names missing from factoryUuids get a random uuid.
			String uuid = lookupFactoryUuid(node.name);
			
			if (uuid == null) {
				uuid = UUID.randomUUID().toString();
			}
			
			node.uuid = uuid;
			node.revision = 0;
			node.lastModified = new Date(0);
			
			typeDao.updateRecord(node);
		}
	}
	
	public void migrate() {

		XmlDataImporter xml = new XmlDataImporter();
		xml.importXml(context, database, "v4_5_data.xml");
		
		// Set uuid on the first user and assign the user's data to it
		UserStore store = new UserStore(database, SessionManager.createSessionStore());
		ArrayList<UserSettings> users = store.getAllUsers();
		
		if (users.size()>0) {
			UserSettings user = users.get(0);
			
			// The uuid is set only in memory here and reaches the store through saveUser in
			// setFirstLoginFlag; it must exist before setIngestedUser and linkIngredientsToUser
			// read it.
			if (user.uuid == null) {
				user.uuid = UUID.randomUUID().toString();
			}

			setIngestedUser(user);
			
			copyReactionEventTypes(user);
			
			linkIngredientsToUser(user);
			
			setFirstLoginFlag(user);
		}
		
		// These passes run over all records, whether or not a user exists.
		assignFactoryUuids();
		
		// Fill missing uuids.
		fillMissingUuidsB();
		fillMissingUuidsC();
		fillMissingUuidsA();
	}
	
	private void fillMissingUuidsA() {

		AnalysisConfigDao db = new AnalysisConfigDao(database, SessionManager.createSessionStore());
		Iterator iter = db.findWhere("").iterator();
		
		while (iter.hasNext()) {
			AnalysisFilter item = (AnalysisFilter)iter.next();
			
			if (item.uuid == null) {
				item.uuid = UUID.randomUUID().toString();
			}
			
			item.revision = 0;
			item.lastModified = new Date(0);
			
			db.updateRecord(item);
		}
	}
	
	private String lookupFactoryUuid(String name) {
		return factoryUuids.get(name);
	}
	
	private void setFirstLoginFlag(UserSettings oldUser) {
		// The attribute string is replaced by a new object holding only isFirstLogin=false, so
		// earlier attributes are dropped.
		JSONObject attribs = new JSONObject();
		
		try {
			attribs.accumulate("isFirstLogin", false);
			oldUser.userAttribs = attribs.toString();
			UserStore dao = new UserStore(AppContextHolder.context, SessionManager.createSessionStore());
			dao.saveUser(oldUser);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private void setIngestedUser(UserSettings user) {
		// Rows with isfactory other than 0 are not touched.
		String query = "UPDATE ingested SET user = '" + user.uuid + "' WHERE isfactory=0";
		database.execSQL(query);
	}

	private void fillMissingUuidsC() {
		
		ReactionEventDao db = new ReactionEventDao(database, SessionManager.createSessionStore());
		Iterator iter = db.findNotDeleted("").iterator();
		
		while (iter.hasNext()) {
			Reaction item = (Reaction)iter.next();
			
			if (item.uuid == null) {
				item.uuid = UUID.randomUUID().toString();
			}
			
			item.revision = 0;
			item.lastModified = new Date(0);
			
			db.updateRecord(item);
		}
	}
}
