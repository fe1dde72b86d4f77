/*
 * One line of an ingested event: which item was taken (by uuid), how much, and in what serving
 * size. It also carries a duration and an intensity, which TrackedEvent reads from lines that name
 * no real item. TrackedEvent builds its content array and end time from these rows.
 */
package app.model;

public class IngestedDetail
{
	public long recordId;
    public int durationMinutes;
    public int intensity;
    public float quantity;
    public String ingestedUuid;
    public long ingestedEventId;
    public String servingSizeUuid;

    public IngestedDetail()
    {
    	
    }
    
    /**
     * Lists the quantity and the ids only; recordId, duration and intensity are left out.
     */
    @Override
    public String toString() 
    {
    	String details = "IngestedDetail: ";
    	details += "quantity = " + quantity + "   ";
    	details += "ingestedUUID = " + ingestedUuid + "   "; 
    	details += "ingestedEventId = " + ingestedEventId + "   ";  
    	details += "servingSizeUUID = " + servingSizeUuid;
    	return( details );
    	
    }
	public IngestedDetail( long recordId, int durationMinutes, int intensity, float quantity, String ingestedUuid, long ingestedEventId, String servingSizeUuid )    {
        this.recordId = recordId;
        this.durationMinutes = durationMinutes;
        this.intensity = intensity;
        this.quantity = quantity;
        this.ingestedUuid = ingestedUuid;
        this.ingestedEventId = ingestedEventId;
        this.servingSizeUuid = servingSizeUuid;
       }

}
