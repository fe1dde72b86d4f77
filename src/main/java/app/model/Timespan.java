package app.model;

/**
 * Start and end times with creation and update stamps.
 */
public class Timespan
{
  	public long startTime;
  	public long endTime;
  	public long createdAt;
  	public long updatedAt;
  	
  	public Timespan()
  	{
  		
  	}
  	
  	public Timespan( long startTime, long endTime, long createdAt, long updatedAt )
  	{
  		this.startTime = startTime;
  		this.endTime = endTime;
  		this.createdAt = createdAt;
  		this.updatedAt = updatedAt;
  	}

}
