/*
 * Adds display, reminder and opt-in settings to the shared sync fields. The constructor copies
 * each argument into its field, the inherited ones included. toJson sends only the uuid, the user
 * name, the sync fields, the four flags and userAttribs, so the display, reminder, password and
 * e-mail fields stay local.
 */
package app.model;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A row of the user table. locale holds the user name, timeZone the password and region the e-mail
 * address; userAttribs is a JSON text of further settings.
 */
public class UserSettings extends BaseRecord
{
	public int fontSize;
	public String theme;
	public int reminderHour;
	public int reminderMinute;
	public int startPage;
	public int maxResults;
	public String locale;
	public String timeZone;
	public String region;
	public String userAttribs;
	public boolean alwaysAsk;
	public boolean alwaysShare;
	public boolean analyticsOptedIn;
	public boolean dataOptedIn;

	public UserSettings()
	{
	}

	/**
	 * uuid comes after region here rather than with the other inherited fields, so callers must
	 * follow this signature and not the field order.
	 */
	public UserSettings( long id, Date lastModified, int revision, boolean deleted, int fontSize, String theme, int reminderHour, int reminderMinute,
			int startPage, int maxResults, String locale, String timeZone, String region, String uuid, String userAttribs,
			boolean alwaysAsk, boolean alwaysShare, boolean analyticsOptedIn, boolean dataOptedIn )
	{
		this.id = id;
		this.lastModified = lastModified;
		this.revision = revision;
		this.deleted = deleted;
		this.fontSize = fontSize;
		this.theme = theme;
		this.reminderHour = reminderHour;
		this.reminderMinute = reminderMinute;
		this.startPage = startPage;
		this.maxResults = maxResults;
		this.locale = locale;
		this.timeZone = timeZone;
		this.region = region;
		this.uuid = uuid;
		this.userAttribs = userAttribs;
		this.alwaysAsk = alwaysAsk;
		this.alwaysShare = alwaysShare;
		this.analyticsOptedIn = analyticsOptedIn;
		this.dataOptedIn = dataOptedIn;
	}

	/**
	 * The server's form of the user, as UserStore parses it back.
	 */
	public JSONObject toJson()
	{
		JSONObject json = new JSONObject();
		try
		{
			// The server knows the user by uuid, not by the local row id.
			json.put( "id", uuid );
			json.put( "username", locale );
			// lastModified must be set before toJson runs, because getTime is called on it
			// directly.
			json.put( "lastModified", lastModified.getTime() );
			json.put( "deleted", deleted );
			json.put( "alwaysAsk", alwaysAsk );
			json.put( "alwaysShare", alwaysShare );
			json.put( "analyticsOptedIn", analyticsOptedIn );
			json.put( "dataOptedIn", dataOptedIn );
			// userAttribs goes out as a string of JSON text, not as a nested object.
			json.put( "userAttribs", userAttribs );
		}
		catch (JSONException e)
		{
			// On a JSONException the object built so far is still returned.
			e.printStackTrace();
		}
		return json;
	}
}
