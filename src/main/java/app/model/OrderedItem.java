/*
 * A labelled, typed item with a timestamp that sorts by its order field.
 */
package app.model;

import java.io.Serializable;

public class OrderedItem implements Serializable, Comparable
{
    public long recordId;
    public int order;
    public String label;
    public int kind;
    public long timestamp;

    public OrderedItem()
    {
    	
    }

    /**
     * Ascending by order, so order 2 comes before order 5. compareTo casts its argument, so
     * comparing with another type throws ClassCastException.
     */
    public int compareByOrder( OrderedItem another )
    {
        return Integer.valueOf(order).compareTo( another.order );
    }

    @Override
    public int compareTo(Object another)
    {
        return compareByOrder( (OrderedItem)another );
    }

    public OrderedItem( long recordId, int kind, String label, int order, long timestamp )
    {
        this.recordId = recordId;
        this.kind = kind;
        this.label = label;
        this.order = order;
        this.timestamp = timestamp;
    }
}
