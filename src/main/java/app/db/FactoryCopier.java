/*
 * Gives every user a private copy of the shared factory catalogue of ingested items and their
 * ingredient links. run first clears the factory flag on rows already owned by a user.
 * copyFactoryItems then duplicates each unowned factory item and its links once per user, using
 * raw SQL on the held database. Finally, relinkUserIngredients walks each user's items and inserts
 * a user-stamped copy of every link whose serving-size field holds some other value.
 */
package app.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import app.db.dao.IngestedLinkDao;
import app.db.dao.IngestedStore;
import app.db.dao.UserStore;
import app.model.IngestedItem;
import app.model.IngestedRef;
import app.model.IngredientLink;
import app.model.UserSettings;

import com.teldanex.mysymptoms.SessionManager;

import java.util.ArrayList;
import java.util.Iterator;

public class FactoryCopier {

	private SQLiteDatabase database;
	
	public FactoryCopier(Context context, SQLiteDatabase db) {
		
		this.database = db;
		SessionManager.createSessionStore();
	}
	
	private void relinkUserIngredients() {
		
		// Foreach user
		UserStore userStore = new UserStore(AppContextHolder.context, SessionManager.createSessionStore());
		ArrayList<UserSettings> users = userStore.getAllUsers();
		
		Iterator pos = users.iterator();
		
		while (pos.hasNext()) {
			
			UserSettings user = (UserSettings) pos.next();

			IngestedLinkDao linkDao = new IngestedLinkDao(AppContextHolder.context, new IngestedRef(user));
			IngestedStore store = new IngestedStore(AppContextHolder.context, new IngestedRef(user));
			// Items are read by the user column, so the rows copied for this user in
			// copyFactoryItems are included.
			ArrayList<IngestedItem> items = store.queryByCondition("user='" + user.uuid + "'");

			Iterator pos2 = items.iterator();
			
			while(pos2.hasNext()) {
				
				IngestedItem item = (IngestedItem)pos2.next();

				ArrayList<IngredientLink> links = linkDao.queryLinks("ingestedparentuuid='" + item.uuid + "'");
				
					Iterator pos3 = links.iterator();
					
					while (pos3.hasNext()) {
						
						IngredientLink link = (IngredientLink)pos3.next();
						
						String servingSize = link.servingSizeName;

						// Both a real null and the text 'null' count as empty here.
						if (servingSize != null && !servingSize.equalsIgnoreCase("null")) {

							// A link whose field already equals this user's uuid is left alone;
							// any other value gets a new copy carrying the user's uuid, and the
							// original row stays.
							if (!link.servingSizeName.equalsIgnoreCase(user.uuid)) {
								IngredientLink myLink = link.copy();
								myLink.servingSizeName = user.uuid;
								linkDao.insertLink(myLink);
							}
						} else {
							link.servingSizeName = user.uuid;
						}
					}
			}
		}
	}
	
	private void copyFactoryItems() {
		
		// Foreach user
		UserStore userStore = new UserStore(AppContextHolder.context, SessionManager.createSessionStore());
		ArrayList<UserSettings> users = userStore.getAllUsers();

		Iterator pos = users.iterator();
		
		while (pos.hasNext()) {
			
			UserSettings user = (UserSettings) pos.next();

			// Copy each factory ingested item
			String copyIngredientQuery = 
					 "INSERT INTO ingested (uuid, description, frequency," +
												 " iscommonallergen, isfactory, isitem," + 
												 " name," + 
												 " numberofingestedevents, suspectcount," + 
												 " barcode, brand, ingredientcount, usage, baseitem," + 
												 " ingredientnames, creationdate, isincloud, accuracyscore," + 
												 " ingestedcategory_id, languages_id, lastmodified," + 
												 " syncstatus, deleted, user, clean)" +
	 					 " SELECT uuid, description, frequency," + 
												 " iscommonallergen, isfactory, isitem," + 
												 " name," + 
												 " numberofingestedevents, suspectcount," + 
												 " barcode, brand, ingredientcount, usage, baseitem," + 
												 " ingredientnames, creationdate, isincloud, accuracyscore," + 
												 " ingestedcategory_id, languages_id, lastmodified," + 
												 " syncstatus, deleted, '" + user.uuid + "'" + ", clean" +
	 					 " FROM ingested" + 
	 					 " WHERE isfactory = 1" +
	 					 " AND user IS NULL";
	 		
			// Each copy keeps the factory row's uuid and every other column, including
			// isfactory=1, and differs only in the user column; the filter user IS NULL stops
			// copies made for earlier users from being copied again.
			database.execSQL(copyIngredientQuery);

			// Copy each ingestedToIngested entry
			String copyIngredientLinksQuery = 
					  "INSERT INTO ingestedtoingested (ingestedparentuuid, ingestedchilduuid, quantity, servingsizeuuid, user)" +
	 					 " SELECT i2i.ingestedparentuuid, i2i.ingestedchilduuid, i2i.quantity, i2i.servingsizeuuid, '" + user.uuid + "'" +
 					     " FROM ingestedtoingested i2i, ingested i" +
						 " WHERE i.isfactory = 1" +
						 " AND i.user IS NULL" +
						 " AND ingestedparentuuid = i.uuid" +
	 					 " AND i2i.user IS NULL";			
	 		
			// Only unowned links whose parent is an unowned factory item are selected, so each
			// user receives one copy of the original links; with three users, one factory link
			// gains three user rows.
			database.execSQL(copyIngredientLinksQuery);
		}
	}
	
	private void clearFactoryFlags() {
		
		String clearFlags = "UPDATE ingested SET isfactory=0 WHERE user IS NOT NULL";
		database.execSQL(clearFlags);
	}
	
	public void run() {
		
		// Clearing runs before the copy, so only rows owned by a user before this run drop
		// isfactory; the fresh copies keep 1.
		clearFactoryFlags();
		
		copyFactoryItems();
		relinkUserIngredients();
	}
}
