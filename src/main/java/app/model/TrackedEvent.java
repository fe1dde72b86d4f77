/*
 * A dated diary event of some type whose content is a list of detail rows naming ingested items.
 * The constructors store the context and build the DAOs that findIngestedItems, containsItem and
 * detailsJson query. toJson adds the event type and detail stores on first use, and detailsJson
 * depends on the detail store that only toJson creates. Exported JSON holds the event, its content
 * array and, for Exercise, Stress and Period, an end time and intensity.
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
import app.db.dao.EventTypeStore;
import app.db.dao.FlattenedDao;
import app.db.dao.IngestedDetailDao;
import app.db.dao.IngestedEventStore;
import app.db.dao.IngestedLinkDao;
import app.db.dao.IngestedStore;

public class TrackedEvent extends DatedRecord
{
	public String notes;
    public long typeId;
    public long sourceId;
    public ArrayList items;
    /**
     * -1 stands for no intensity; toJson works with a local of the same name, not this field.
     */
    public int intensity = -1;
    public Date startDate = null;
    public Date endTime;
	private IngestedRef context;
	private IngestedStore itemDao;
	private FlattenedDao childUuidDao;
	private IngestedEventStore eventDao;
	private EventTypeStore eventTypeDao;
	private IngestedDetailDao detailDao;

	private void initDaos()
	{
		new IngestedLinkDao( DatabaseUpgrader.database, context );
		itemDao = new IngestedStore( DatabaseUpgrader.database, context );
		eventDao = new IngestedEventStore( DatabaseUpgrader.database, context );
		childUuidDao = new FlattenedDao( DatabaseUpgrader.database, context );

	}

	/**
	 * Resets startDate and builds the DAOs from the given context; uuid and date stay unset.
	 */
	public TrackedEvent( IngestedRef context )
    {
		this.startDate = null;
		this.context = context;
		initDaos();
    }
	
	/**
	 * Joins the item table to this event's detail rows on the item uuid.
	 */
	public ArrayList findIngestedItems()
	{
		String where = "a.uuid=b.ingesteduuid AND b.ingestedevent_id=" + id;
		ArrayList items = itemDao.queryTableOrdered("ingested a, ingesteddetail b", where);
		return items;
	}

	/**
	 * True when the item is one of the event's items or any child uuid of one of them, compared
	 * ignoring case. The inner break only leaves the child loop, so the result is checked again to
	 * stop the outer loop.
	 */
	public boolean containsItem( IngestedItem item ) 
	{
		boolean result = false;
		ArrayList parents = findIngestedItems();
		Iterator<IngestedItem> iit = parents.iterator();
		while(iit.hasNext() )
		{
			IngestedItem parent = iit.next();
			if( parent.uuid.equalsIgnoreCase(item.uuid) ) {
				result = true;
				break;
			}
			ArrayList<String> uuids = childUuidDao.getChildUuids( parent.uuid );
			Iterator<String> it = uuids.iterator();
    		while(it.hasNext() )
    		{
    			String uuid = it.next();
    			if( uuid.equalsIgnoreCase( item.uuid ) )
    			{
    				result = true;
    				break;
    			}
    		}			
    		if( result == true )
    			break;
		}
		return( result );
	}

	/**
	 * Sends eventTime, the type name and the content array. Exercise, Stress and Period also get
	 * an intensity and an end time. Other types send intensity -1 and no endTime key, since
	 * org.json drops a key put with null.
	 */
	public JSONObject toJson() 
	{
		if( eventTypeDao == null ) {
			eventTypeDao = new EventTypeStore( DatabaseUpgrader.database );
		}
		JSONObject json = null;
		try 
		{
			json = new JSONObject();
			json.accumulate( "id", uuid );
			json.accumulate( "deleted", deleted );
			json.accumulate( "lastModified", lastModified.getTime() );
			json.accumulate( "eventTime", date.getTime() );
			EventType type = eventTypeDao.findTypeById(typeId);
			json.accumulate( "type", type.name );
			if( detailDao == null ) {
				detailDao = new IngestedDetailDao( DatabaseUpgrader.database, context );
			}
			json.accumulate( "content", detailsJson() );
			json.accumulate( "notes", notes );

			Date endDate = null;
        	int intensity = -1;
        	if( type.name.equalsIgnoreCase("Exercise") ||
        		type.name.equalsIgnoreCase("Stress") || 
        		type.name.equalsIgnoreCase("Period") )
        	{
				String where = "ingestedevent_id=" + id;
        		ArrayList details = detailDao.queryDetails(where);
        		IngestedDetail detail = null;
        		Iterator iit = details.iterator();
        		int duration = 0;
        		// the last detail without a real item carries duration and intensity
        		while(iit.hasNext() )
        		{
        			detail = (IngestedDetail)iit.next();	
        			// An ingestedUuid that is null is tested before any string comparison.
        			if( detail.ingestedUuid == null ||
        				detail.ingestedUuid.equalsIgnoreCase("ff09015d-0ea0-4345-99b9-5010fd326900") ||
        				detail.ingestedUuid.equalsIgnoreCase("null") ||
        				detail.ingestedUuid.equalsIgnoreCase("-1") )
        			{
        				duration = detail.durationMinutes;
                		intensity = detail.intensity;
        			}        			
        		}
        		GregorianCalendar endCal = (GregorianCalendar)GregorianCalendar.getInstance();
        		endCal.setTime( date );
        		// Duration is in minutes, so 90 gives an endTime 1 hour 30 minutes after date.
        		// With no matching detail the duration stays 0 and endTime equals eventTime.
        		int hours = duration / 60;
        		int minutes = duration % 60;
        		endCal.add( GregorianCalendar.HOUR, hours );
        		endCal.add( GregorianCalendar.MINUTE, minutes );
        		endDate = endCal.getTime();
			}    	
			json.accumulate( "intensity", intensity );
			if( endDate != null ) 
				json.accumulate( "endTime", endDate.getTime() );
			else 
				json.accumulate( "endTime", null );
			} 
			catch (JSONException e) 
			{
				e.printStackTrace();
			}
		return json;	 
	}

	/**
	 * Notes are cut to 1024 characters and a null uuid gets a random one, as in Reaction.
	 */
	public TrackedEvent( 
			IngestedRef context,
			long recordId, 
			Date lastModified, 
			int revision,
			boolean deleted,
			String uuid, 
			Date eventTime, 
			String notes, 
			long typeId,
			long sourceId )
    {
		this.startDate = null;
		this.context = context;
        this.id = recordId;
        if( uuid != null )
        	this.uuid = uuid;
        else
        	this.uuid = UUID.randomUUID().toString();
        this.lastModified = lastModified;
        this.date = eventTime;
        this.notes =  (notes == null) ? null : notes.substring(0, Math.min(1024, notes.length()));
        this.typeId = typeId;
        this.sourceId = sourceId;
        this.revision = revision;
        this.deleted = deleted;
        initDaos();
    }
	
	/**
	 * Needs detailDao, which only toJson creates. Skips details with a null or "-1" item uuid and
	 * those whose event row is not found. A quantity of -1 means no amount, so quantity and
	 * servingSizeId are left out; a quantity of 2.5 sends both.
	 */
	public JSONArray detailsJson() throws JSONException
	{
		JSONArray json = new JSONArray();
		IngestedDetail detail = null;
		String where = "ingestedevent_id=" + id;
		ArrayList details = detailDao.queryDetails(where);
		Iterator iit = details.iterator();
		while(iit.hasNext() )
		{
			detail = (IngestedDetail)iit.next();	
			if( detail.ingestedUuid == null || detail.ingestedUuid.equalsIgnoreCase("-1") )
				continue;
			JSONObject obj = new JSONObject();
			BaseRecord listedEvent = eventDao.findEventById(detail.ingestedEventId);
			if( listedEvent == null )
				continue;
    		obj.accumulate( "eventId", listedEvent.uuid );
    		obj.accumulate( "itemId", detail.ingestedUuid );
			float quantity = detail.quantity; 
    		if( quantity != -1 )
    		{
    			obj.accumulate( "quantity", quantity );
    			obj.accumulate( "servingSizeId", detail.servingSizeUuid );
    		}
    		json.put( obj );
		}
		return( json );
	}
	
}
