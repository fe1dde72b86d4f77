package app.model;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A row of the servingsize table: a serving size of an item (item holds the item's uuid) or a base
 * size (baseServingSizeId), with its multiplier. brand, category and barcode fill the countrycode,
 * languagecode and user columns.
 */
public class FoodItem extends BaseRecord
{
	public String type;
	public String system;
	public float size;
	public String name;
	public String abbreviation;
	public boolean isFactory;
	public boolean isBase;
	public float baseMultiplier;
	public String baseServingSizeId;
	public String item;
	public String brand;
	public String category;
	public String barcode;

	public FoodItem()
	{
	}

	public FoodItem( long id, String uuid, Date lastModified, int revision, boolean deleted, String type, String system, float size, String name,
			String abbreviation, boolean isFactory, boolean isBase, float baseMultiplier, String baseServingSizeId, String item,
			String brand, String category, String barcode )
	{
		this.id = id;
		this.uuid = uuid;
		this.lastModified = lastModified;
		this.revision = revision;
		this.deleted = deleted;
		this.type = type;
		this.system = system;
		this.size = size;
		this.name = name;
		this.abbreviation = abbreviation;
		this.isFactory = isFactory;
		this.isBase = isBase;
		this.baseMultiplier = baseMultiplier;
		this.baseServingSizeId = baseServingSizeId;
		this.item = item;
		this.brand = brand;
		this.category = category;
		this.barcode = barcode;
	}

	/**
	 * A copy of the other serving size.
	 */
	public FoodItem( FoodItem other )
	{
		// Passes 0 for size and sets it on the next line, so the copy holds other's size either
		// way.
		this( other.id, other.uuid, other.lastModified, other.revision, other.deleted, other.type, other.system, 0, other.name,
				other.abbreviation, other.isFactory, other.isBase, other.baseMultiplier, other.baseServingSizeId, other.item,
				other.brand, other.category, other.barcode );
		this.size = other.size;
	}

	/**
	 * The server's form of the serving size, as ServingSizeDao parses it back; forSync adds the
	 * sync fields lastModified and deleted.
	 */
	public JSONObject toJson( boolean forSync )
	{
		JSONObject json = new JSONObject();
		try
		{
			// id carries the sync uuid, not the row id.
			json.put( "id", uuid );
			json.put( "type", type );
			json.put( "system", system );
			json.put( "size", size );
			json.put( "name", name );
			json.put( "abbreviation", abbreviation );
			json.put( "isFactory", isFactory );
			json.put( "isBase", isBase );
			json.put( "baseMultiplier", baseMultiplier );
			// brand and category go out under the names of the columns they fill, countryCode and
			// languageCode.
			json.put( "countryCode", brand );
			json.put( "languageCode", category );
			json.put( "baseServingSize", baseServingSizeId );
			json.put( "item", item );
			if( forSync )
			{
				// lastModified must be set when forSync is true; a null throws
				// NullPointerException, which the JSONException catch does not stop.
				json.put( "lastModified", lastModified.getTime() );
				json.put( "deleted", deleted );
			}
		}
		catch (JSONException e)
		{
			// Only JSONException is caught, and the fields put before it are still returned.
			e.printStackTrace();
		}
		return json;
	}
}
