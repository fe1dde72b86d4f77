/*
 * A dated symptom entry with notes that exports itself as JSON. toJson reads the entry's detail
 * rows and the symptom names behind them. It then writes either a symptom list or, for three named
 * measures, a single value, with an end time derived from the details. Its two DAOs are created on
 * the first toJson call and kept.
 */
package app.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.db.DatabaseUpgrader;
import app.db.dao.ReactionDao;
import app.db.dao.ReactionEventTypeDao;

public class Reaction extends DatedRecord
{
	private ReactionEventTypeDao symptomDao;
	private ReactionDao reactionDetailDao;
	public String notes;
    public Boolean valid = true;
    public long createdAt; 	

	public JSONObject toJson(IngestedRef context)
	{
		if( symptomDao == null ) {
			symptomDao = new ReactionEventTypeDao( DatabaseUpgrader.database, context );
	    }
		if( reactionDetailDao == null ) {
			reactionDetailDao = new ReactionDao( DatabaseUpgrader.database, context );
	    }
		// Without a uuid the method returns null instead of an object.
		if( uuid == null || uuid.length() == 0 )
			return null;
		JSONObject json = null;
		try 
		{
			json = new JSONObject();
			json.accumulate( "id", uuid );
			json.accumulate( "lastModified", lastModified.getTime() );
			json.accumulate( "deleted", deleted );
        	int intensity = 0;
        	long endTime = 0;
			String where = "reactionevent_id=" + id;
        	ArrayList reactionDetails = reactionDetailDao.queryReactions(where);
			ReactionDetail detail;
        	String type = "Symptom";
    		JSONArray symptoms = new JSONArray();
    		JSONObject symptomJson;
			for( Iterator iit = reactionDetails.iterator(); iit.hasNext(); )
    		{
    			detail = (ReactionDetail)iit.next();	
    			// Details whose symptom is inactive or unnamed are left out of both the list and
    			// the type check.
    			IngestedEntry symptom = symptomDao.findActiveById(detail.symptomId);
    			if( symptom == null || symptom.name == null )
    				continue;
    			symptomJson = new JSONObject();
    			symptomJson.accumulate( "symptom", symptom.name );
    			symptomJson.accumulate( "intensity", detail.intensity );
    			symptoms.put(symptomJson);
    			// Each kept detail overwrites the offset, and a special name also overwrites the
    			// type and intensity, so the last matching detail wins.
    			endTime = detail.eventId;
    			if( symptom.name.equalsIgnoreCase("Bowel Movement") || 
    				symptom.name.equalsIgnoreCase("Energy") ||
    				symptom.name.equalsIgnoreCase("Sleep Quality") ) 
    			{
    				type = symptom.name;
    				intensity = detail.intensity;
				}    			
    		}
			json.accumulate( "type", type );
			json.accumulate( "startTime", date.getTime() );
    		GregorianCalendar endCal = (GregorianCalendar)GregorianCalendar.getInstance();
    		endCal.setTime( date );
    		// The offset is in minutes and is split for the calendar: 135 becomes 2 hours and 15
    		// minutes after date. With no kept details it stays 0 and endTime equals startTime.
    		int hours = (int)(endTime / 60);
    		int minutes = (int)(endTime % 60);
    		endCal.add( GregorianCalendar.HOUR, hours );
    		endCal.add( GregorianCalendar.MINUTE, minutes );
    		json.accumulate( "endTime", endCal.getTime().getTime() );
			// Special types send one "value"; all others send the "symptoms" array, never both.
			if( type.equalsIgnoreCase("Bowel Movement") || 
				type.equalsIgnoreCase("Energy") ||
				type.equalsIgnoreCase("Sleep Quality") ) 
			{
				json.accumulate( "value", intensity );
			}
			else
				json.accumulate( "symptoms", symptoms );
			json.accumulate( "notes", notes );
		} catch (JSONException e) 
		{
			e.printStackTrace();
		}
		return json;
	}

	public Reaction() {}

	public Reaction(long recordId,
                    Date lastModified, 
                    int revision, 
                    boolean deleted, 
                    String uuid, 
                    Date reactionTime,
                    String notes,
                    long existingId )
	{
		this.id = recordId;
		// A null uuid is replaced by a random one, so a Reaction built this way always has a uuid
		// for toJson.
		if( uuid != null )
			this.uuid = uuid;
		else
			this.uuid = UUID.randomUUID().toString();
		this.date = reactionTime;
        // Notes longer than 1024 characters are cut to 1024; null stays null.
        this.notes = (notes == null) ? null : notes.substring(0, Math.min(1024, notes.length()));
    	this.createdAt = existingId;
		this.lastModified = lastModified;
		this.revision = revision;
		this.deleted = deleted;
	}

}
