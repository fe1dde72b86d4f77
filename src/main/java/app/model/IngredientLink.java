/*
 * A weighted link from a parent item to a child ingredient item, with the serving size used; links
 * can be compared by content and copied.
 */
package app.model;

import java.util.ArrayList;
import java.util.Iterator;

public class IngredientLink 
{
    public long recordId;
    public String parentUuid;
    public String childUuid;
    public float quantity;
    public String servingSizeId;
    public String servingSizeName;

    /**
     * The quantity must match exactly as a float, and the three uuid strings match ignoring case,
     * with null equal only to null. recordId and servingSizeName are not compared, so a copy
     * matches its source.
     */
    public boolean matchesIngredient( IngredientLink other )
    {
    	if( quantity != other.quantity )
    		return false;
    	if( servingSizeId == null ? other.servingSizeId != null : !servingSizeId.equalsIgnoreCase(other.servingSizeId) )
    		return false;
    	if( childUuid == null ? other.childUuid != null : !childUuid.equalsIgnoreCase(other.childUuid) )
    		return false;
    	if( parentUuid == null ? other.parentUuid != null : !parentUuid.equalsIgnoreCase(other.parentUuid) )
    		return false;
    	return true;
    }

    public IngredientLink()
    {
    	
    }

    public IngredientLink( long recordId, 
    		               String parentUuid, 
    		               String childUuid, 
    		               float quantity,
    		               String servingSizeId, 
    		               String servingSizeName )
    {
        this.recordId = recordId;
        this.parentUuid = parentUuid;
        this.childUuid = childUuid;
        this.quantity = quantity;
        this.servingSizeId = servingSizeId;
        this.servingSizeName = servingSizeName;
    }
    
    /**
     * Copies each element into a new list; every element must be an IngredientLink or the cast
     * fails.
     */
    public static ArrayList copyList( ArrayList links )
    {
		ArrayList temp = new ArrayList();
		IngredientLink link, linkCopy;
		Iterator it = links.iterator();			
		while(it.hasNext())
		{
			link = ((IngredientLink)it.next());
			linkCopy = link.copy();
			temp.add( linkCopy );
		}
		return temp;

	}

	/**
	 * The copy gets recordId -1 instead of the source's id; all other fields are carried over.
	 */
	public IngredientLink copy()
	{
		IngredientLink copy = new IngredientLink();
		copy.recordId = -1;
		copy.parentUuid = parentUuid;
		copy.childUuid = childUuid;
		copy.quantity = quantity;
		copy.servingSizeId = servingSizeId;
		copy.servingSizeName = servingSizeName;
		return( copy );
	}

}
