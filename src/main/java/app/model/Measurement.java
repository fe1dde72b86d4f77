package app.model;

/**
 * A photo of a diary entry: its slot, when it was taken, its file name and the entry it belongs
 * to. The constructor's argument order differs from the field order.
 */
public class Measurement
{
  	public long recordId;
  	public int position;
  	public long timestamp;
  	public long ingestedEventId;
  	public long reactionEventId;
  	public String imageName;
  	
  	public Measurement()
  	{
  		
  	}
  	
  	public Measurement( long recordId, int position, long timestamp, String imageName, long ingestedEventId, long reactionEventId )
  	{
  		this.recordId = recordId;
  		this.position = position;
  		this.timestamp = timestamp;
  		this.imageName = imageName;
  		this.ingestedEventId = ingestedEventId;
  		this.reactionEventId = reactionEventId;
  	}

}
