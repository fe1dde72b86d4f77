package app.model;

import java.util.Date;

import org.json.JSONObject;

/**
 * The fields every synced record shares: row id, sync uuid, last change, sync status (revision 0
 * is not yet sent) and the deleted flag. json holds the server's copy while a sync applies it.
 */
public class BaseRecord
{
	/**
	 * Starts at -1, so a record made with the no-argument constructor has no row id until one is
	 * set.
	 */
	public long id = -1;
	public String uuid;
	public Date lastModified;
	public int revision;
	public boolean deleted;
	public JSONObject json;
}
