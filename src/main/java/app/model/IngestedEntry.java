package app.model;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A row of the reactioneventtype table: a symptom (or another kind of reaction) that a user tracks.
 * creationTime holds the owning user's id and updateTime the language id; details is the quantity
 * measure.
 */
public class IngestedEntry extends BaseRecord implements java.io.Serializable
{
	public boolean isFactory;
	public boolean isItem;
	public boolean isSymptom;
	public boolean isLocked;
	public String name;
	public int position;
	public int rank;
	public long creationTime;
	public long updateTime;
	public String details;

	public IngestedEntry()
	{
	}

	public IngestedEntry( long id, Date lastModified, int revision, boolean deleted, String uuid, boolean isFactory, boolean isItem,
			boolean isSymptom, boolean isLocked, String name, int position, int rank, long creationTime, long updateTime, String details )
	{
		this.id = id;
		this.lastModified = lastModified;
		this.revision = revision;
		this.deleted = deleted;
		this.uuid = uuid;
		this.isFactory = isFactory;
		this.isItem = isItem;
		this.isSymptom = isSymptom;
		this.isLocked = isLocked;
		this.name = name;
		this.position = position;
		this.rank = rank;
		this.creationTime = creationTime;
		this.updateTime = updateTime;
		this.details = details;
	}

	/**
	 * The server's form of the entry, as ReactionEventTypeDao parses it back.
	 */
	public JSONObject toJson()
	{
		JSONObject json = new JSONObject();
		try
		{
			// Only uuid, lastModified, deleted, name and position go out; the flags, rank, both
			// times and details stay local.
			json.put( "id", uuid );
			// A null lastModified throws NullPointerException here, which the catch below does not
			// stop.
			json.put( "lastModified", lastModified.getTime() );
			json.put( "deleted", deleted );
			json.put( "name", name );
			json.put( "position", position );
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return json;
	}
}
