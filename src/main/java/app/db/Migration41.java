/*
 * Upgrades the database with the bundled v4_1 XML and CSV data, shifts category and event-type
 * ordering, and converts ingested rows and their references from numeric row ids to uuid strings.
 * migrate fixes the order: imports first, then assignIngestedUuids, then relinkUuids.
 * assignIngestedUuids gives every row with an empty uuid a fresh one and rewrites references to
 * that row. relinkUuids resolves references that still hold numeric ids through findIngestedUuid.
 * All SQL runs on the database handed to the constructor.
 */
package app.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.db.dao.EventTypeStore;
import app.db.dao.IngestedCategoryDao;
import app.db.dao.IngestedDetailDao;
import app.db.dao.IngestedLinkDao;
import app.db.dao.IngestedStore;
import app.export.DataImporter;
import app.model.EventType;
import app.model.IngestedRef;
import app.model.OrderedItem;

import com.teldanex.mysymptoms.SessionManager;

import java.util.ArrayList;
import java.util.UUID;

public class Migration41 {
	
	private Context context;
	private SQLiteDatabase database;
	private IngestedCategoryDao ingredientDao;
	private EventTypeStore ingestedEventDao;
	
	public Migration41(Context context, SQLiteDatabase db) {
		this.context = context;
		this.database = db;
		IngestedRef session = SessionManager.createSessionStore();
		ingredientDao = new IngestedCategoryDao(database);
		ingestedEventDao = new EventTypeStore(database);
		IngestedStore ingredientDao = new IngestedStore(database, session);
		IngestedLinkDao linkDao = new IngestedLinkDao(database, session);
		IngestedDetailDao detailDao = new IngestedDetailDao(database, session);	
	}
	
	private void assignIngestedUuids(){
		
		String myQuery = "SELECT _id FROM ingested " + "WHERE uuid=''";
		
		Cursor c = database.rawQuery(myQuery, null);
	
		if (c != null) {
			if (c.moveToFirst()) {
				// The loop runs getCount times and advances with moveToNext at the end of each
				// pass, so each returned row is visited once.
				for (int i = 0; i < c.getCount(); i++)  {
					
					// Example: a row with _id 17 and an empty uuid gets a random uuid, and every
					// detail or link row whose reference column holds 17 is rewritten to that
					// uuid.
					long oldId = c.getLong(c.getColumnIndex("_id"));
					
					String newUuid = UUID.randomUUID().toString();
					
					String updIngested  = "UPDATE ingested SET uuid='" + newUuid + "' WHERE _id=" + oldId;
					database.execSQL(updIngested);
					
					String updDetail = "UPDATE ingesteddetail SET ingesteduuid='" + newUuid + "' WHERE ingesteduuid=" + oldId;
					database.execSQL(updDetail);
					
					String updLink1 = "UPDATE ingestedtoingested SET ingestedparentuuid='" + newUuid + "' WHERE ingestedparentuuid=" + oldId;
					database.execSQL(updLink1);
					
					String updLink2 = "UPDATE ingestedtoingested SET ingestedchilduuid='" + newUuid + "' WHERE ingestedchilduuid=" + oldId;
					database.execSQL(updLink2);
					
					c.moveToNext();
				}
			}
		}
		
		c.close();
	}
	
	// Replaces old numeric ids in links, details and favourites by the ingested uuids
	private void relinkUuids(){
		
		String oldString = "SELECT DISTINCT ingestedparentuuid FROM ingestedtoingested";
				
		Cursor c = database.rawQuery(oldString, null);
		
		if (c != null ) {
			if  (c.moveToFirst()) {
				for (int i = 0; i < c.getCount(); i++)  {
					
					// Each distinct parent value is read as a number and resolved by _id.
					long oldId = c.getLong(c.getColumnIndex("ingestedparentuuid"));
					// When no ingested row has that _id, findIngestedUuid returns null and the
					// update writes the text 'null'.
					String newId = findIngestedUuid(oldId);
					
					String updLink1 = "UPDATE ingestedtoingested SET ingestedparentuuid='" + newId + "' WHERE ingestedparentuuid=" + oldId;
					database.execSQL(updLink1);
					
					c.moveToNext();
				}
			}
		}
		
		c.close();
		
		String oldString2 = "SELECT DISTINCT ingestedchilduuid FROM ingestedtoingested";
		
		Cursor c2 = database.rawQuery(oldString2, null);
		
		if (c2 != null ) {
			if  (c2.moveToFirst()) {
				for (int i = 0; i < c2.getCount(); i++)  {
					
					long oldId = c2.getLong(c2.getColumnIndex("ingestedchilduuid"));
					String newId = findIngestedUuid(oldId);
					
					String updLink2 = "UPDATE ingestedtoingested SET ingestedchilduuid='" + newId + "' WHERE ingestedchilduuid=" + oldId;
					database.execSQL(updLink2);
					
					c2.moveToNext();
				}
			}
		}
		
		c2.close();
		
		String oldDetail = "SELECT DISTINCT ingesteduuid FROM ingesteddetail";
		Cursor c3 = database.rawQuery(oldDetail, null);
		
		if (c3 != null) {
			if (c3.moveToFirst()) {
				for (int i = 0; i < c3.getCount(); i++)  {
					
					long oldId = c3.getLong(c3.getColumnIndex("ingesteduuid"));
					String newId = findIngestedUuid(oldId);
					
					String updDetail = "UPDATE ingesteddetail SET ingesteduuid='" + newId + "' WHERE ingesteduuid=" + oldId;
					database.execSQL(updDetail);
					
					c3.moveToNext();
				}
			}
		}
		
		c3.close();
		
		// The scalar subquery maps each favourite's numeric id to its item's uuid; a favourite
		// with no matching _id gets NULL.
		String updFavorites = "UPDATE favourites SET ingesteduuid=(SELECT uuid FROM ingested WHERE ingested._id=favourites.ingesteduuid)";
		database.execSQL(updFavorites);
	}
	
	public void migrate() {
		
		XmlDataImporter xml = new XmlDataImporter();
		xml.importXml(context, database, "v4_1_data.xml");
		
		// Each category returned for 'position>2' has its order raised by one, e.g. 3 becomes 4;
		// event types above position 6 are shifted the same way below.
		ArrayList<OrderedItem> categories = ingredientDao.queryCategories("position>2");
		
		for (int i = 0; i < categories.size(); i++) {
			
			OrderedItem item = categories.get(i);
			item.order += 1;
			
			ingredientDao.updateCategory(item);
		}
		
		ArrayList<EventType> events = ingestedEventDao.queryTypesByPosition("position>6");
		
		for (int i = 0; i < events.size(); i++) {
			
			EventType item = events.get(i);
			item.sortOrder += 1;
			
			ingestedEventDao.updateType(item);
		}
		
		DataImporter cmd = new DataImporter(context, database);
		cmd.importSymptoms("v4_1_foods.csv");
		cmd.importSymptoms("v4_1_supplements.csv");
		cmd.importCategories("v4_1_brands.csv");
		
		// Runs after the CSV imports so imported rows with an empty uuid are covered, and before
		// relinkUuids so the lookups there find uuids.
		assignIngestedUuids();
		
		relinkUuids();
	}
	
	/**
	 * Returns the uuid of the ingested row with the given _id, or null when the query returns no
	 * row.
	 */
	private String findIngestedUuid (long oldId) {
		
		String newUuid = null;
		
		String retrieveQuery = "SELECT uuid FROM ingested WHERE _id=" + oldId;
		Cursor c = database.rawQuery(retrieveQuery, null);
		
		if (c != null) {
			if (c.moveToFirst()) {
				newUuid = c.getString(c.getColumnIndex("uuid"));
			}
		}
		
		c.close();
		return newUuid;
	}
}
