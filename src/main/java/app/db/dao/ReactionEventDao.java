/*
 * Stores reaction events in the reactionevent table and converts them to and from the JSON used
 * for sync. Reads walk a cursor and build Reaction objects, while writes go through ContentValues
 * keyed by the row's _id. parseList first turns incoming sync objects into headers, then fromJson
 * fully decodes each one, writing the event row and then its detail rows through a ReactionDao
 * linked by the new row id. The syncstatus column holds the revision: 0 marks a local change
 * waiting to be sent, and rows written from sync data get 1.
 */
package app.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import app.db.DatabaseUpgrader;
import app.model.BaseRecord;
import app.model.IngestedEntry;
import app.model.IngestedRef;
import app.model.Reaction;
import app.model.ReactionDetail;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReactionEventDao implements SyncDataSource {
	private SQLiteDatabase database;
	private IngestedRef userInfo;
	private ReactionDao symptomDao;
	private ReactionEventTypeDao typeDao;

	/**
	 * Leaves symptomDao and typeDao null; they are created on first need on
	 * DatabaseUpgrader.database, not on the database passed here.
	 */
	public ReactionEventDao(SQLiteDatabase database, IngestedRef userInfo) {
        this.database = database;
        this.userInfo = userInfo;
	}
	
	/**
	 * Appends the not-deleted filter to the caller's clause, so "user_id=5" becomes "user_id=5 AND
	 * deleted=0" and an empty clause becomes "deleted=0". Rows come back ordered by datetime
	 * through queryWhere. A null clause throws at length().
	 */
	public ArrayList findNotDeleted(String whereClause) {    
    	if (whereClause.length() > 0) {
    		whereClause += " AND deleted=0";
    	} else {
    		whereClause += "deleted=0";
    	}
        return queryWhere(whereClause);
    }
	
	/**
	 * Writes one row without a transaction of its own and returns the new row id, or -1 for a null
	 * record or when the insert throws. The user_id column takes reaction.createdAt and syncstatus
	 * takes reaction.revision. A non-Reaction record throws ClassCastException, and a null
	 * lastModified or date throws at getTime().
	 */
	public long insert(BaseRecord base) {
		if (base==null)
			return -1;
		Reaction reaction = (Reaction) base;
		ContentValues cv = new ContentValues();
		cv.put("lastmodified", reaction.lastModified.getTime());
		cv.put("syncstatus", reaction.revision);
		cv.put("deleted", reaction.deleted);
		cv.put("uuid", reaction.uuid);
		cv.put("datetime", reaction.date.getTime());
		cv.put("notes", reaction.notes);
		cv.put("user_id", reaction.createdAt);
		long id = -1;
		try {
			id = database.insert("reactionevent", null, cv);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return id;
	}

    /**
     * Stamps the reaction as modified and updates its existing row by id inside a transaction. The
     * transaction is marked successful whenever no exception occurs, so a false result, meaning no
     * row matched, still commits.
     */
    public boolean insertInTransaction(Reaction reaction) {
		boolean success = false;
		DatabaseUpgrader.beginTransaction(database);
		try {
			success = markModifiedAndUpdate(reaction);
			database.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();					
		} finally {
			database.endTransaction();
		}
        return success;
	}

	/**
	 * Wraps insert in a transaction; insert catches its own exceptions, so a failed insert still
	 * returns -1 here and the transaction is still marked successful.
	 */
	public long insertEvent(Reaction reaction) {
		long id = -1;
		DatabaseUpgrader.beginTransaction(database);
		try {
			id = insert(reaction);
			database.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();					
		} finally {
			database.endTransaction();
		}
		return id;
	}

	/**
	 * The column list is qualified with the alias a, so tableName must name a source that defines
	 * that alias, such as a join, and the clause can filter on the other tables. Values are read
	 * back by bare column names, and the rows are not ordered.
	 */
	public ArrayList queryEvents(String tableName, String whereClause) {
		ArrayList reactions = new ArrayList();
		Reaction reaction;
		Cursor cursor = database.query(true, tableName, new String[] {"a._id", "a.lastmodified", "a.uuid", "a.datetime", "a.notes", "a.syncstatus", "a.deleted", "a.user_id"}, whereClause, null, null, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				// Walks exactly getCount rows from the first, advancing at the end of each pass.
				for (int j=0; j<cursor.getCount(); j++) {
					long id = cursor.getLong(cursor.getColumnIndex("_id"));
					long lastModified = cursor.getLong(cursor.getColumnIndex("lastmodified"));
					int syncStatus = cursor.getInt(cursor.getColumnIndex("syncstatus"));
					boolean deleted = cursor.getInt(cursor.getColumnIndex("deleted"))==0 ? false : true;
					String uuid = cursor.getString(cursor.getColumnIndex("uuid"));
					long time = cursor.getLong(cursor.getColumnIndex("datetime"));
					String notes = cursor.getString(cursor.getColumnIndex("notes"));
					long userId = cursor.getLong(cursor.getColumnIndex("user_id"));
	
					reaction = new Reaction(id, new Date(lastModified), syncStatus, deleted, uuid, new Date(time), notes, userId);
					// revision mirrors syncstatus so that callers can test revision for unsent
					// changes.
					reaction.revision = syncStatus;
					reactions.add(reaction);
					cursor.moveToNext();
				}
			}
			cursor.close();
		}
		return reactions;
	}
	
	/**
	 * Returns null without writing anything when the id is empty or startTime is null. Otherwise
	 * it inserts the event row first, so that its id can be stored on each detail row.
	 */
	private Reaction fromJson(JSONObject json) throws JSONException {
		Reaction reaction = new Reaction();
		if (symptomDao == null)
			symptomDao = new ReactionDao(DatabaseUpgrader.database, userInfo);
		if (typeDao == null)
			typeDao = new ReactionEventTypeDao(DatabaseUpgrader.database, userInfo);
		
		//special values
		reaction.uuid = json.getString("id");
		reaction.lastModified = new Date(json.getLong("lastModified"));
		reaction.deleted = json.getBoolean("deleted");
		
		//basic values
		reaction.date = json.isNull("startTime") ? null : new Date(json.getLong("startTime"));
		reaction.notes = json.isNull("notes") ? null: json.getString("notes");
		reaction.createdAt = userInfo.id;
		reaction.revision = 1;
		
		if (reaction.uuid.length() < 1 || reaction.date==null) {
			return null;
		}
		reaction.id = insert(reaction);
		
		Date endDate = json.isNull("endTime") ? null : new Date(json.getLong("endTime"));
		// Duration in whole minutes, truncated: a start of 0 and an end of 5400000 ms give 90, and
		// with no endTime it is 0.
		long duration = endDate!=null ? (endDate.getTime()-reaction.date.getTime())/(1000*60) : 0;
		String reactionType = json.getString("type");
		
		// These three types carry one value instead of a symptoms array, so a single detail row is
		// built from the value and from the type row found by name for this user.
		if (reactionType.equalsIgnoreCase("Bowel Movement") ||
				reactionType.equalsIgnoreCase("Energy") ||
				reactionType.equalsIgnoreCase("Sleep Quality")) {
			//simple scale
			int intensity = json.getInt("value");
			
			//look up the reaction type (symptom in the DB) id
			long typeId = 0;
			// sqlEscapeString quotes the name, so a name containing an apostrophe stays one
			// literal; if no type row matches, typeId stays 0.
			String where = "name=" + DatabaseUtils.sqlEscapeString(reactionType) + " AND user_id=" + userInfo.id;
			ArrayList types = typeDao.findWhere(where);
			if (types.size() > 0) {
				typeId = ((IngestedEntry) types.get(0)).id;
			}
			
			ReactionDetail symptom = new ReactionDetail();
			symptom.symptomId = typeId;
			symptom.intensity = intensity;
			// Each detail gets the duration, the new event row id and the user id in these fields,
			// the same way as in the symptoms branch below.
			symptom.eventId = duration;
			symptom.createdAt = reaction.id;
			symptom.endTime = userInfo.id;
			symptomDao.insertReaction(symptom);
			
		} else {
			// Other types list their details in a symptoms array; the ReactionDao parses each
			// entry, and the entry is then linked like the single-value case.
			JSONArray jArray = json.getJSONArray("symptoms");
			for (int j=0; j<jArray.length(); j++) {
				JSONObject jObj = (JSONObject) jArray.get(j);
				
				ReactionDetail symptom = symptomDao.parseReaction(jObj);
				symptom.eventId = duration;
				symptom.createdAt = reaction.id;
				symptom.endTime = userInfo.id;
				symptomDao.insertReaction(symptom);
			}			
		}

		return reaction;
	}

	/**
	 * Deletes only the event row; deleteSymptoms removes the detail rows separately. Returns true
	 * only when a row was removed.
	 */
	public boolean deleteById(long id) {
		boolean success = false;
		
		try {
			int rowCount = database.delete("reactionevent", "_id="+id, null);
			if (rowCount > 0)
				success = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return success;		
	}
	
	/**
	 * Removes every event row whose user_id is the current user's and returns true if at least one
	 * row went.
	 */
	public boolean deleteAllForUser() {
		boolean success = false;
		
		try {
			int rowCount = database.delete("reactionevent", "user_id="+userInfo.id, null);
			if (rowCount > 0)
				success = true;
			
			database.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();			
		}
		
		return success;		
	}
	
	/**
	 * Reads the plain table with the same cursor walk as queryEvents, but ordered by datetime
	 * ascending. The clause is used as raw SQL, so any values in it must already be escaped.
	 */
	public ArrayList queryWhere(String whereClause) {
		ArrayList reactions = new ArrayList();
		Reaction reaction;
		Cursor cursor = database.query(true, "reactionevent", new String[] {"_id", "lastmodified", "syncstatus", "deleted", "uuid", "datetime", "notes", "user_id"}, whereClause, null, null, null, "datetime", null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				for (int j=0; j<cursor.getCount(); j++) {
					long id = cursor.getLong(cursor.getColumnIndex("_id"));
					long lastModified = cursor.getLong(cursor.getColumnIndex("lastmodified"));
					int syncStatus = cursor.getInt(cursor.getColumnIndex("syncstatus"));
					boolean deleted = cursor.getInt(cursor.getColumnIndex("deleted"))==0 ? false : true;
					String uuid = cursor.getString(cursor.getColumnIndex("uuid"));
					long time = cursor.getLong(cursor.getColumnIndex("datetime"));
					String notes = cursor.getString(cursor.getColumnIndex("notes"));
					long userId = cursor.getLong(cursor.getColumnIndex("user_id"));
	
					reaction = new Reaction(id, new Date(lastModified), syncStatus, deleted, uuid, new Date(time), notes, userId);
					reaction.revision = syncStatus;
					reactions.add(reaction);
					cursor.moveToNext();
				}
			}
			cursor.close();
		}
		return reactions;
	}

	@Override
	public Reaction findByUuid(String uuid) {
		Reaction reaction = null;
		// The uuid is bound as an argument, so it needs no escaping. Only the first matching row
		// is read, and null is returned when none matches.
		Cursor cursor = database.query(true, "reactionevent", new String[] {"_id", "lastmodified", "syncstatus", "deleted", "uuid", "datetime", "notes", "user_id"}, "uuid=?", new String[] {uuid}, null, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				long id = cursor.getLong(cursor.getColumnIndex("_id"));
				long lastModified = cursor.getLong(cursor.getColumnIndex("lastmodified"));
				long time = cursor.getLong(cursor.getColumnIndex("datetime"));
				String notes = cursor.getString(cursor.getColumnIndex("notes"));
				int syncStatus = cursor.getInt(cursor.getColumnIndex("syncstatus"));
				boolean deleted = cursor.getInt(cursor.getColumnIndex("deleted"))==0 ? false : true;
				long userId = cursor.getLong(cursor.getColumnIndex("user_id"));
	
				reaction = new Reaction(id, new Date(lastModified), syncStatus, deleted, uuid, new Date(time), notes, userId);
				reaction.revision = syncStatus;
			}
			cursor.close();
		}
		return reaction;
	}
	
	@Override
	public boolean updateRecord(BaseRecord record) {
		boolean success = false;
		
		Reaction reaction = (Reaction) record;
		ContentValues initialValues = new ContentValues();
		initialValues.put("lastmodified", reaction.lastModified.getTime());
		initialValues.put("uuid", reaction.uuid);
		initialValues.put("datetime", reaction.date.getTime());
		initialValues.put("notes", reaction.notes);
		initialValues.put("syncstatus", reaction.revision);
		initialValues.put("deleted", reaction.deleted);
		initialValues.put("user_id", reaction.createdAt);
	    try {
			int rowCount = database.update("reactionevent", initialValues, "_id="+reaction.id, null);
			if (rowCount > 0)
				success = true;			
	    } catch (Exception e) {
	    	e.printStackTrace();
		}
		return success;
	}

	/**
	 * Counts distinct rows from an aliased source, like queryEvents does, and returns zero if the
	 * cursor is null.
	 */
	public int countRows(String tableName, String whereClause) {
		int count = 0;
		Cursor cursor = database.query(true, tableName, new String[] {"a._id", "a.uuid", "a.datetime", "a.user_id"}, whereClause, null, null, null, null, null);
		if (cursor != null) {
			count = cursor.getCount();
			cursor.close();
		}
		return count;
	}
	
	@Override
	public long insertRecord(BaseRecord base) throws JSONException {
		// Returns -1 when fromJson rejects the entry, as insert does when it fails.
		Reaction reaction = fromJson(base.json);
		return reaction == null ? -1 : reaction.id;
	}

	public boolean markModifiedAndUpdate(Reaction reaction) {
		//make a note that we're modified
		reaction.lastModified = new Date();
		// Revision 0 makes getUnsyncedJson pick the row up on the next sync.
		reaction.revision = 0;
		return updateRecord(reaction);		
	}

	@Override
	public boolean mergeRecord(BaseRecord existing, BaseRecord incoming) throws JSONException {
		boolean success;
		Reaction newReaction = fromJson(incoming.json);
		if (newReaction!=null) {
			deleteById(existing.id);
			newReaction.revision = 1;
			updateRecord(newReaction);
			deleteSymptoms((Reaction) existing);
		}
		success = true;

		return success;
	}

	/**
	 * Reads only the id and lastModified, which is enough to match incoming records against local
	 * ones before the full JSON is decoded.
	 */
	private Reaction parseHeader(JSONObject json) throws JSONException {
		Reaction reaction = new Reaction();

		reaction.uuid = json.getString("id");
		reaction.lastModified = new Date(json.getLong("lastModified"));
		
		return reaction;
	}

	/**
	 * Selects this user's rows with syncstatus 0, deleted ones included, and skips any for which
	 * toJson returns null.
	 */
	public JSONArray getUnsyncedJson() {
		Reaction reaction;
		
		//grab complete un-synced records for the user
		ArrayList unsynced = queryWhere("syncstatus = 0 AND user_id="+userInfo.id);

		//add a JSON object to the array
		JSONArray jsonArray = new JSONArray();
		Iterator iter = unsynced.iterator();
		while (iter.hasNext()) {
			reaction = (Reaction) iter.next();
			
			JSONObject json = reaction.toJson(userInfo);
			if (json!=null)
				jsonArray.put(json);
		}

		return jsonArray;
	}

	@Override
	public ArrayList parseList(JSONObject response) {
		ArrayList records = new ArrayList();
		JSONObject json;
		JSONArray jArray;
		
		try {
			jArray = response.getJSONArray("objects");
			for (int j=0; j<jArray.length(); j++) {
				json = (JSONObject) jArray.get(j);
				Reaction record = parseHeader(json);

				if (record==null)
					continue;
				
				record.json = json;
				records.add(record);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return records;
	}

	@Override
	public ArrayList parseSuccessList(JSONObject response) {
		ArrayList records = new ArrayList();
		JSONArray jArray;
		
		try {
			jArray = response.getJSONArray("success");
			for (int j=0; j<jArray.length(); j++) {
				Reaction record = parseHeader((JSONObject) jArray.get(j));
				records.add(record);
			}
		} catch (JSONException e) {
		}

		return records;
	}

	/**
	 * Finds the detail rows linked to the event by reactionevent_id and deletes each one by its
	 * recordId.
	 */
	public void deleteSymptoms(Reaction event) {
		if (symptomDao==null)
			symptomDao = new ReactionDao(DatabaseUpgrader.database, userInfo);
		
		String where = "reactionevent_id=" + event.id;
		ArrayList symptoms = symptomDao.queryReactions(where);
		for (int n=0; n<symptoms.size(); n++) {
			ReactionDetail symptom = (ReactionDetail) symptoms.get(n);
			symptomDao.deleteReaction(symptom.recordId);
		}		
	}
}
