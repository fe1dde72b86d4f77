/*
 * Maps a category or icon name to a drawable resource ID, and picks a recipe, item or ingredient
 * icon for an IngestedItem. Names go through an exact, case-sensitive chain of matches, then a
 * drawable named after the string, then white_warning. Items are classified by querying the link
 * DAO built in the constructor.
 */
package com.teldanex.mysymptomsbase.uihelper;

import android.database.sqlite.SQLiteDatabase;

import app.db.dao.IngestedLinkDao;
import app.model.IngestedItem;

import com.mhs.mysymptoms.R;
import com.teldanex.mysymptoms.MySymptomsApplication;
import com.teldanex.mysymptoms.SessionManager;

public class IconResolver {
	
	/**
	 * Created once per resolver from the given database; only iconForItem uses it.
	 */
	private IngestedLinkDao repository;	
	
	public IconResolver(SQLiteDatabase database) {
		repository = new IngestedLinkDao(database, SessionManager.createSessionStore());
	}
	
    public int iconForName(String name)
    {
    	// Matching is exact and case-sensitive, so "breakfast" or "Breakfast " skips this chain
    	// and reaches the fallback; name must not be null, since equals is called on it.
    	if(name.equals("Breakfast") || name.equals("Lunch") || name.equals("Dinner") ||
    			name.equals("Snack") || name.equals("Foods"))
    	{
    		return R.drawable.ic_ingested;
    	}
    	else if(name.equals("Drinks") || name.equals("Drink"))
    	{
    		return R.drawable.ic_drinks;
    	}
    	else if(name.equals("Energy"))
    	{
    		return R.drawable.battery;
    	}
    	else if(name.equals("white_Energy"))
    	{
    		// A white_ prefix picks a separate white drawable; only Energy, Symptoms, Bowel
    		// Movement and Sleep Quality have white variants here, and other white_ names reach
    		// the fallback.
    		return R.drawable.white_battery;
    	}
    	else if(name.equals("Stress"))
    	{
    		return R.drawable.cloud;
    	}
    	else if(name.equals("Medication") || name.equals("Medications"))
    	{
    		return R.drawable.medicine;
    	}
    	else if(name.equals("Supplement") || name.equals("Supplements"))
    	{
    		return R.drawable.vitamin_pills;
    	}
    	else if(name.equals("Other"))
    	{
    		return R.drawable.other;
    	}
    	else if(name.equals("Exercise") || name.equals("Exercises"))
    	{
    		return R.drawable.runner;
    	}
    	else if(name.equals("Reaction"))
    	{
    		return R.drawable.ic_warning;
    	}
    	else if(name.equals("Clock"))
    	{
    		return R.drawable.clock;
    	}
    	else if(name.equals("Symptoms") || name.equals("Symptom"))
    	{
    		return R.drawable.warning;
    	}
    	else if(name.equals("Bowel Movement"))
    	{
    		return R.drawable.toilet;
    	}
    	else if(name.equals("Sleep Quality"))
    	{
    		return R.drawable.sleep;
    	}
    	else if(name.equals("Environment"))
    	{
    		return R.drawable.globe;
    	}
    	else if(name.equals("white_Symptoms"))
    	{
    		return R.drawable.white_warning;
    	}
    	else if(name.equals("white_Bowel Movement"))
    	{
    		return R.drawable.white_toilet;
    	}
    	else if(name.equals("white_Sleep Quality"))
    	{
    		return R.drawable.white_sleep;
    	}
    	else if(name.equals("Mood"))
    	{
    		return R.drawable.mood;
    	}
    	else if(name.equals("Period"))
    	{
    		return R.drawable.period;
    	}
    	else if(name.equals("Mood1"))
    	{
    		return R.drawable.mood1;
    	}
    	else if(name.equals("Mood2"))
    	{
    		return R.drawable.mood2;
    	}
    	else if(name.equals("Mood3"))
    	{
    		return R.drawable.mood3;
    	}
    	else if(name.equals("Mood4"))
    	{
    		return R.drawable.mood4;
    	}
    	else if(name.equals("Mood5"))
    	{
    		return R.drawable.mood5;
    	}
    	else
    	{
    		try {
    			// Looks up a drawable whose resource name equals the string: "mood" misses the
    			// "Mood" branch but yields R.drawable.mood here; getIdentifier returns 0 when
    			// nothing matches.
    			int resourceID = MySymptomsApplication.getInstance().getResources().getIdentifier(name, "drawable", MySymptomsApplication.getInstance().getPackageName());
    			if(resourceID != 0)
    				return resourceID;
    		}
    		catch(Exception e) {
    			e.printStackTrace();
    		}
    		// Reached when the lookup returns 0 or throws, so every unmatched name still gets an
    		// icon.
    		return R.drawable.white_warning;
    	}
    }
    
    public int iconForItem(IngestedItem item)
    {
    	// Recipes (notRecipe false) get the recipe icon without touching the database.
    	if(!item.notRecipe)
    		return R.drawable.recipe;
    	
    	// quotes in the uuid are doubled so they stay inside the SQL literal
    	String sel = "ingestedparentuuid='" + String.valueOf(item.uuid).replace("'", "''") + "'";
    	// One or more link rows with this item as parent give the item icon; zero rows give the
    	// ingredient icon.
    	if(repository.findLinks(sel).size() > 0)
    		return R.drawable.item;
    	else
    		return R.drawable.ingredient;
    }

}
