/*
 * One symptom reading within a reaction entry: symptom id, intensity and timing values, kept as
 * plain fields filled by the constructor.
 */
package app.model;

public class ReactionDetail
{
	public long recordId;
	public long eventId;
	public long symptomId;
    public int intensity;
    public long endTime;
    public long createdAt;

    public ReactionDetail()
    {
    	
    }


    public ReactionDetail( long recordId, long eventId, int intensity, long createdAt, long symptomId, long endTime )
    {
        this.recordId = recordId;
        this.eventId = eventId;
        this.intensity = intensity;
        this.createdAt = createdAt;
        this.symptomId = symptomId;
        this.endTime = endTime;
    }
}
