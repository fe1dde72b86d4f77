/*
 * Represents an ingestible item and moves it between the local database and JSON. toJson writes
 * the item with its ingredient links and base item; ingredientsJson and ingredientUuids read the
 * link rows whose parent is this item. fromJson does the reverse: it inserts or updates the item,
 * recurses into each ingredient's child item, adds missing links and parses serving sizes.
 * compareContent, used by compareTo, decides sameness by name, recipe flag, brand, base item,
 * ingredient set and category2, and queries the database to do so.
 */
package app.model;

import android.database.DatabaseUtils;
import android.util.Log;

import com.teldanex.mysymptoms.MySymptomsApplication;
import com.teldanex.mysymptoms.SessionManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.db.DatabaseUpgrader;
import app.db.dao.BrandDao;
import app.db.dao.IngestedLinkDao;
import app.db.dao.IngestedStore;
import app.export.JsonItemParser;

public class IngestedItem extends BaseRecord implements Cloneable, Serializable, Comparable
{
	 /**
	  * toJson sends category2 under the key "category"; this int field is not written.
	  */
	 public int category;
     public String description;
     public boolean isCustom;
     /**
      * Stored inverted: toJson sends "editable" as its negation, and the same holds for notRecipe
      * and "recipe".
      */
     public boolean notEditable;
     public String barcode;
     public boolean notRecipe;
     public String brand;
     public int ingredientCount;
     public String ingredientNames;
     public int usage;
     public String baseItemId;
     public long creationDate;
     public String name;
     public long lastSync;
     public int servingCount;
     public int cloudStatus;
     public int sortOrder;
     public long category2;
     public int rank;
     public String locale;
     public String extraInfo;
     	
     /**
      * creationDate is the current time, lastModified is the epoch (toJson sends 0), and
      * cloudStatus is the LOCAL ordinal.
      */
     public IngestedItem()
     {
    	 creationDate = System.currentTimeMillis();
    	 lastModified = new Date(0);
    	 cloudStatus = SyncStatus.LOCAL.ordinal(); 
     }
     
     /**
      * Logs to the Android log under the tag "ingested"; the line labelled syncStatus prints
      * revision.
      */
     public void logDetails()
     {
    	 Log.i("ingested", "id = " + id );
    	 Log.i("ingested", "uuid = " + uuid );
    	 Log.i("ingested", "name = " + name );
    	 Log.i("ingested", "creationDate = " + creationDate );
    	 Log.i("ingested", "lastModified = " + lastModified );
    	 Log.i("ingested", "ingredientCount = " + ingredientCount );
    	 Log.i("ingested", "ingredientNames = " + ingredientNames );
    	 Log.i("ingested", "cloudStatus = " + cloudStatus );
    	 Log.i("ingested", "syncStatus = " + revision );
    	 Log.i("ingested", "deleted = " + deleted );
     }
     
     /**
      * Queries link rows whose ingestedparentuuid equals this uuid, quoted with sqlEscapeString; a
      * null uuid becomes the text "null" through String.valueOf. Each link becomes {child,
      * quantity, servingSizeId}. A link that fails to serialize is still appended with whatever
      * fields it got.
      */
     public JSONArray ingredientsJson(IngestedRef session)
     {
 		JSONArray jsonArray = new JSONArray();
 		IngredientLink link;
 		IngestedLinkDao linkDao = new IngestedLinkDao( DatabaseUpgrader.database, session );
 		String where = "ingestedparentuuid=" + DatabaseUtils.sqlEscapeString( String.valueOf( uuid ) );
 		ArrayList links = (ArrayList)linkDao.findLinks(where);
 		int i = 0;
 		while(i < links.size())
 		{
	   		JSONObject ingredientJson = new JSONObject();
	   		link = (IngredientLink) links.get(i);
	   		try 
		    {
		    	ingredientJson.accumulate( "child", link.childUuid );
		    	ingredientJson.accumulate( "quantity", link.quantity );
		    	ingredientJson.accumulate( "servingSizeId", link.servingSizeId );
		   } 
		   catch (JSONException e) 
		   {
			   e.printStackTrace();
		   }
		   jsonArray.put( ingredientJson );
		   i++;
 		}
 		return jsonArray;
 	}

	/**
	 * Same query as ingredientsJson but keeps only the child uuids. A child listed twice is
	 * counted once, and an item with no links gives an empty set.
	 */
	public Set ingredientUuids(IngestedRef session)
	{
		Set uuids = new HashSet();
		IngredientLink link;
  		IngestedLinkDao linkDao = new IngestedLinkDao( DatabaseUpgrader.database, session );
  		String where = "ingestedparentuuid=" + DatabaseUtils.sqlEscapeString( String.valueOf( uuid ) );
  		ArrayList links = (ArrayList)linkDao.findLinks(where);
  		int i = 0;
  		while(i < links.size())
  		{
	   		link = (IngredientLink) links.get(i);
	   		uuids.add( link.childUuid );
	   		i++;
  		}
		return uuids;	 
	}

	/**
	 * Builds the upload form of the item, reading the ingredient links from the database and
	 * adding the device's current country and language codes. On a JSON error the object built so
	 * far is returned.
	 */
	public JSONObject toJson(IngestedRef session) 
	 {
		 JSONObject json = null;
		 try 
		 {
			   json = new JSONObject();
			   json.accumulate( "id", uuid );
			   json.accumulate( "deleted", deleted );
			   json.accumulate( "lastModified", lastModified.getTime() );
			   // Truncates the field itself, not just the output: a 70-character name stays 64
			   // characters on this object afterwards. An empty name becomes a single space.
			   if( name.length() > 64 )
				   name = name.substring(0, 64);   
			   if( name.length() == 0 )
				   name = " ";
			   json.accumulate( "name", name );
			   // Null strings such as barcode or brand leave their keys out, since org.json drops
			   // a key put with null.
			   json.accumulate( "editable", notEditable == false );
			   json.accumulate( "barcode", barcode );
			   json.accumulate( "recipe", notRecipe == false );
			   json.accumulate( "brand", brand );
			   json.accumulate( "ingredientCount", ingredientCount );
			   json.accumulate( "usage", usage );
			   json.accumulate( "category", category2 );
			   // Only the output is cut to 255 characters; the field keeps its full text.
			   String iName = ingredientNames;
			   if( ingredientNames != null )
			   {
				   if( ingredientNames.length() > 255 )
					   iName = ingredientNames.substring( 0, 255 );
			   }
			   json.accumulate( "ingredientNames", iName );
			   json.accumulate( "ingredients", ingredientsJson( session ) );
			   json.accumulate( "baseItem", baseItemJson() );
			   // Read from the application's resource configuration at call time, not from the
			   // item's locale field.
			   String country = MySymptomsApplication.getInstance().getResources().getConfiguration().locale.getCountry();
			   String lang = MySymptomsApplication.getInstance().getResources().getConfiguration().locale.getLanguage();
			   json.accumulate( "countryCode", country );
			   json.accumulate( "languageCode", lang );
		 } 
		 catch (JSONException e) 
		 {
			 e.printStackTrace();
		 }
		 return json;	 
	}

     @Override
     public Object clone() throws CloneNotSupportedException
     {
    	 return super.clone();
     }

     /**
      * Delegates to compareContent, so ordering items needs database access to the link table.
      */
     @Override
     public int compareTo( Object another )
     {
    	 return compareContent( (IngestedItem)another );
     }

     public JSONObject barcodeJson()
     {
    	 JSONObject json = null;
    	 try 
    	 {
    		 json = new JSONObject();
    		 json.accumulate( "barcode", barcode );
    	 } 
    	 catch (JSONException e) 
    	 {
    		 e.printStackTrace();
    	 }
    	 return json;
     }
	
     public IngestedItem( 
    		 long recordId, 
    		 Date lastModified, 
    		 int revision,
    		 boolean deleted,
    		 String uuid, 
    		 String description, 
    		 int category, 
    		 boolean isCustom, 
    		 boolean notEditable, 
    		 boolean notRecipe, 
    		 String name, 
    		 int servingCount, 
    		 int rank, 
    		 String barcode, 
    		 String brand, 
    		 int ingredientCount, 
    		 int usage, 
    		 String baseItemId, 
    		 String ingredientNames, 
    		 long creationDate, 
    		 int cloudStatus,
    		 int sortOrder, 
    		 long category2, 
    		 long lastSync,
    		 String locale,
    		 String extraInfo )
     {
         this.id = recordId;
         this.uuid = uuid;
         this.description = description;
         this.category = category;
         this.isCustom = isCustom;
         this.notEditable = notEditable;
         this.notRecipe = notRecipe;
         this.name = name;
         this.servingCount = servingCount;
         this.rank = rank;
         this.barcode = barcode;
         this.brand = brand;
         this.ingredientCount = ingredientCount;
         this.usage = usage;
         this.baseItemId = baseItemId;
         this.ingredientNames = ingredientNames;
         this.creationDate = creationDate;
         this.cloudStatus = cloudStatus;
         this.sortOrder = sortOrder;
         this.category2 = category2;
         this.lastSync = lastSync;
         this.lastModified = lastModified;
         this.revision = revision;
         this.deleted = deleted;
         this.locale = locale;
         this.extraInfo = extraInfo;
     }
     
     /**
      * Always a one-element array holding {id: baseItemId}; a null baseItemId makes that element
      * an empty object.
      */
     public JSONArray baseItemJson()
     {
    	JSONArray json = new JSONArray();
		JSONObject obj = new JSONObject();
	    try {
	    	obj.accumulate( "id", baseItemId );
	  	} catch (JSONException e) 
	  	{
	  		e.printStackTrace();
	  	}
    	json.put( obj );	
    	return json;
     }
     
 	/**
 	 * Stops at the first difference. Only the string steps (name, brand, baseItemId) give a signed
 	 * order; they ignore case and treat null as empty. The recipe flag, ingredient set and
 	 * category2 give 1 on a mismatch, never -1. For example, "apple" against "Banana" is negative,
 	 * while equal names and brands with different ingredient sets return 1.
 	 */
 	public int compareContent( IngestedItem other )
 	{
 		int result = compareStrings( name, other.name );
 		if( result != 0 )
 			return result;

 		result = (notRecipe == other.notRecipe) ? 0 : 1;
 		if( result != 0 )
 			return result;

 		result = compareStrings( brand, other.brand );
 		if( result != 0 )
			return result;
 		
 		result = compareStrings( baseItemId, other.baseItemId );
 		if( result != 0 )
			return result;

 		// Both link lookups use a fresh session whose source is this item's locale.
 		IngestedRef session = new IngestedRef();
 		session.source = locale;
 		Set uuids1 = ingredientUuids( session );
 		Set uuids2 = other.ingredientUuids( session );
 		result = uuids1.equals( uuids2 ) ? 0 : 1;
 		if( result != 0 )
			return result;
 		
 		result = this.category2 == other.category2 ? 0 : 1;
    
 		return result;
 	}

 	/**
 	 * Null counts as empty, so null and "" compare as 0.
 	 */
 	public int compareStrings( String str1, String str2 )
 	{
 		if( str1 == null ) str1 = "";
 		if( str2 == null ) str2 = "";
 		return str1.compareToIgnoreCase( str2 );
 	}
     
     /**
      * Returns null for null input. An item whose uuid is not stored yet is parsed and inserted,
      * and a non-empty brand also gets a brand record; a known uuid is handed to importJson
      * instead. On a JSON error the stack trace is printed and the item built so far, possibly
      * null, is returned. Any links or sizes inserted before the error are kept.
      */
     public static IngestedItem fromJson( JSONObject json )
     {
        	int lastSyncStatus = 0;
			IngestedRef session = SessionManager.createSessionStore(); 
			IngestedStore itemDao = new IngestedStore( DatabaseUpgrader.database, session );
			IngestedLinkDao linkDao = new IngestedLinkDao( DatabaseUpgrader.database, session );
     	
        	if( json == null )
        		return null;
        	JSONArray ingredientArray = null;
        	IngestedItem item = null;
			try 
			{
				String uuid = json.getString( "id" );
				BaseRecord existing = itemDao.findByUuid( uuid );
				if( existing == null )
				{
					item = itemDao.parseItem( json, lastSyncStatus );
					itemDao.insertInTransaction( item );
					if( item.brand != null )
						if( item.brand.length() > 0 )
							ensureLocaleItem( session, item.brand );
				}
				else 
				{
					item = itemDao.importJson( json );
				}
				// existingChildren is read once, before any new link is inserted, and only when an
				// ingredients array is present, which the loop below also requires.
				ingredientArray = json.isNull("ingredients") ? null : json.getJSONArray("ingredients");
				Set existingChildren = ( ingredientArray != null ) ? item.ingredientUuids( session ) : null;
				 if( ingredientArray != null ) 
				 {
			         for (int i = 0; i < ingredientArray.length(); i++) 
			         {
					     JSONObject linkJson = ingredientArray.getJSONObject(i);
				         // The recursion descends one level per nested child. A child that comes
				         // back null is skipped.
				         IngestedItem child = fromJson( linkJson.getJSONObject("child") );
				         if( child == null )
				        	 continue;
	                     IngredientLink link = new IngredientLink();
	                     link.parentUuid = item.uuid;
	                     link.childUuid = child.uuid;
	                     // The quantity is read as a double and narrowed to float; a missing or
	                     // JSON-null servingSizeId gives null.
	                     link.quantity = (float) linkJson.getDouble("quantity");
	                     link.servingSizeId = (linkJson.isNull("servingSizeId")) ? null : linkJson.getString("servingSizeId");
	                     // A link is not inserted again when this parent already links to the
	                     // same child.
	                     if( !existingChildren.contains( child.uuid ) )
	                    	 linkDao.insertLinkInTransaction(link);
			         }
				 }
				 // Serving sizes are handled after the ingredients; each object goes to
				 // JsonItemParser.parseItem with 0 as its second argument.
				 JSONArray sizeArray = json.isNull("servingSizes") ? null : json.getJSONArray("servingSizes");
				 JsonItemParser parser = new JsonItemParser( DatabaseUpgrader.database );
				 if( sizeArray != null ) 
				 {
			         for ( int i = 0; i < sizeArray.length(); i++) 
			         {
					     JSONObject sizeJson = (JSONObject)sizeArray.get(i);
	                     parser.parseItem( sizeJson, 0 );
			         }
				 }
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return item; 
     }
     
     /**
      * Adds a brand record only when none with this name exists. The new record is not custom,
      * takes the device's current country and uses the session's source.
      */
     private static void ensureLocaleItem( IngestedRef session, String name )
     {
     	BrandDao brandDao = new BrandDao( DatabaseUpgrader.database );
     	ItemLocale record = brandDao.findBrandByName(name);
    	if( record == null )
    	{
    		String country = MySymptomsApplication.getInstance().getResources().getConfiguration().locale.getCountry();
    		ItemLocale brand = new ItemLocale( name, country, false, session.source );
    		brandDao.insertBrandWithTransaction(brand);
    	}
     }
}
