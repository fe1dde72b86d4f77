/*
 * Base for records that carry a date and sort by it; ordering, equality and hash code all depend
 * only on date.
 */
package app.model;

import java.util.Date;

public class DatedRecord extends BaseRecord implements Comparable
{
	public Date date;
	
	public DatedRecord()
	{
	}
	
    /**
     * Both dates must be non-null; the result follows Date.compareTo, with the earlier date first.
     */
    public int compareByDate( DatedRecord other )
    {
        return date.compareTo( other.date );
    }

    @Override
    public int compareTo( Object another )
    {
        return compareByDate( (DatedRecord)another );
    }

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + ((date == null) ? 0 : date.hashCode());
		return result;
	}

	/**
	 * Records with different ids but the same date count as equal.
	 */
	@Override
	public boolean equals( Object obj )
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		DatedRecord other = (DatedRecord) obj;
		if (date == null)
		{
			if (other.date != null)
				return false;
		}
		else if (!date.equals(other.date))
			return false;
		return true;
	}
	
	
}
