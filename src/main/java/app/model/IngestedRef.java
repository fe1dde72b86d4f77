package app.model;

import java.io.Serializable;

/**
 * The signed-in user as the DAOs and the sync service see it: row id, uuid, user name and
 * password.
 */
public class IngestedRef implements Serializable
{
	public long id = -1;
	public String uuid;
	public String subjectName;
	public String category;
	public String source;

	public IngestedRef()
	{
	}

	public IngestedRef( UserSettings user )
	{
		// A null user leaves id at -1 and the other fields null.
		if( user != null )
		{
			id = user.id;
			uuid = user.uuid;
			// In UserSettings, locale holds the user name and timeZone the password.
			subjectName = user.locale;
			category = user.timeZone;
		}
	}
}
