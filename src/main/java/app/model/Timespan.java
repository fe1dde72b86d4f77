package app.model;

/**
 * A user's range of days: its row id, the first and the last day.
 */
public class Timespan
{
  	public long id;
  	public long fromDate;
  	public long toDate;
  	public long userId;
  	
  	public Timespan()
  	{
  		
  	}
  	
  	public Timespan( long id, long fromDate, long toDate, long userId )
  	{
  		this.id = id;
  		this.fromDate = fromDate;
  		this.toDate = toDate;
  		this.userId = userId;
  	}

}
