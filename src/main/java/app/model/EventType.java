/*
 * A named event type with its row id, sort position and creation and update times, kept as plain
 * public fields.
 */
package app.model;

import java.io.Serializable;
import java.util.Set;

public class EventType implements Serializable
{
    public long recordId;
    public String name;
    public int sortOrder;
    public long createdAt;
    public long updatedAt;

    public EventType()
    {
    	
    }

    public EventType( long recordId, String name, int sortOrder, long createdAt, long updatedAt, Set entries )
    {
        this.recordId = recordId;
        this.name = name;
        this.sortOrder = sortOrder;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
    }
}
