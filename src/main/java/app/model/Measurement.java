package app.model;

/**
 * A measured intensity over a time span. The constructor's argument order differs from the field
 * order.
 */
public class Measurement
{
  	public long recordId;
  	public int intensity;
  	public long startTime;
  	public long endTime;
  	public long createdAt;
  	public String notes;
  	
  	public Measurement()
  	{
  		
  	}
  	
  	public Measurement( long recordId, int intensity, long startTime, String notes, long endTime, long createdAt )
  	{
  		this.recordId = recordId;
  		this.intensity = intensity;
  		this.startTime = startTime;
  		this.notes = notes;
  		this.endTime = endTime;
  		this.createdAt = createdAt;
  	}

}
