/*
 * Repairs references in two steps run by reassignStressEvents. First, ingredient details of Stress
 * events that point at no existing ingested item are redirected to one fixed target uuid. Then
 * reaction event types without a uuid get one, and each analysis filter takes the uuid of its
 * symptom's event type. Both DAOs share the session store created once in the constructor.
 */
package app.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.db.dao.AnalysisConfigDao;
import app.db.dao.EventTypeStore;
import app.db.dao.ReactionEventTypeDao;
import app.model.AnalysisFilter;
import app.model.BaseRecord;
import app.model.EventType;
import app.model.IngestedEntry;
import app.model.IngestedRef;

import com.teldanex.mysymptoms.SessionManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.UUID;

public class UuidBackfill {

	private SQLiteDatabase database;
	private IngestedRef settings;
	
	public UuidBackfill(Context context, SQLiteDatabase db) {
		
		this.database = db;
		this.settings = SessionManager.createSessionStore();
	}

	private void reassignStressEvents2() {
		
		// Find id of  Stress
		EventTypeStore eventTypeDao = new EventTypeStore(database);
		ArrayList<EventType> stress = eventTypeDao.queryTypesByPosition("name='Stress'");
		// At least one type named 'Stress' must exist; an empty result makes get(0) throw.
		EventType stressEvent = stress.get(0);
		ArrayList<String> ids = new ArrayList<String>();
		
		String query2a = "SELECT DISTINCT d.ingesteduuid FROM ingestedevent e, " +
				 			      			"ingesteddetail d" +        
				 			      			" WHERE e._id = d.ingestedevent_id" +
				 			      			" AND e.ingestedeventtype_id = " + stressEvent.recordId +
				 			      			" AND NOT EXISTS" +
											" (SELECT null FROM ingested i" +   	 
											" WHERE i.uuid = d.ingesteduuid)" +
				 			      			" GROUP BY d.ingesteduuid";

		Cursor c = database.rawQuery(query2a, null);

		if (c != null) {

			if (c.moveToFirst()) {
				
				for (int i = 0; i < c.getCount(); i++)  {
					
					String id = c.getString( c.getColumnIndex("ingesteduuid"));
					
					// The value "-1" and the target uuid itself are left out, so only the other
					// dangling references are moved.
					if (!id.equalsIgnoreCase("-1")) {
					
						// Skip entries that already point to the target item
						if (!id.equalsIgnoreCase("644cea3e-b96d-424a-a570-9138477c7810")) { 
							ids.add(id);					
						}
					}
					
					c.moveToNext();
				}
			}

			c.close();	 	  
		}
		
		// The updates run after the cursor is closed, one UPDATE per collected uuid, each
		// rewriting every detail row holding it.
		for (int i = 0; i < ids.size(); i++) {
		
			String query2 = "UPDATE ingesteddetail " +
							 "SET ingesteduuid = '644cea3e-b96d-424a-a570-9138477c7810'" +
							 " WHERE ingesteduuid = '" + ids.get(i) + "'";
			
			database.execSQL(query2);
		}
	}
	
	private void assignMissingUuids() {
		
		ReactionEventTypeDao typeDao = new ReactionEventTypeDao(database, settings);
		// Runs before the configs below, so the types they copy from already carry uuids.
		ArrayList<IngestedEntry> eventTypes = typeDao.findWhere("uuid IS NULL");
		Iterator pos = eventTypes.iterator();
		
		while (pos.hasNext()) {
			
			IngestedEntry reactionType = (IngestedEntry)pos.next();
			reactionType.uuid = UUID.randomUUID().toString();
			typeDao.markDirtyAndUpdate(reactionType, true);
		}
		
		AnalysisConfigDao configDao = new AnalysisConfigDao(database, settings);
		
		// Every analysis config is visited; one whose symptomId finds no active type keeps its
		// current uuid.
		ArrayList<AnalysisFilter> analysisConfigs = configDao.findWhere((String)null);
		pos = analysisConfigs.iterator();
		
		while (pos.hasNext()) {
			
			AnalysisFilter config = (AnalysisFilter)pos.next();
			
			BaseRecord node = typeDao.findActiveById(config.symptomId);
			
			if (node != null) {
				config.uuid = node.uuid;				
				configDao.save(config, true);
			}
		}
	}

	
	public void reassignStressEvents() {
		
		// Moves stress event details without a matching ingested item to the stress item
		reassignStressEvents2();
		assignMissingUuids();
	}
}
