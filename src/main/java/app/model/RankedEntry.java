/*
 * A labelled time span with a rank that sorts by rank.
 */
package app.model;

public class RankedEntry implements Comparable
{
  	public long recordId;
  	public int rank;
  	public String label;
  	public long startTime;
  	public long endTime;

  	public RankedEntry( long recordId, int rank, String label, long startTime, long endTime )
  	{
  		this.recordId = recordId;
  		this.rank = rank;
  		this.label = label;
  		this.startTime = startTime;
  		this.endTime = endTime;
  	}
  	
    /**
     * Returns only -1, 0 or 1 from direct comparisons rather than a subtraction, so extreme ranks
     * cannot overflow; rank 3 against 7 gives -1.
     */
    public int compareByRank( RankedEntry other )
    {
    	int rank1 = rank;
    	int rank2 = other.rank;
    	int result = 0;
    	if( rank1 > rank2 ) {
    		result = 1;
    	}
    	else if( rank1 < rank2 ) {
    		result = -1;
    	}
        return result;
    }

    @Override
    public int compareTo( Object another )
    {
        return compareByRank( (RankedEntry)another );
    }

}
