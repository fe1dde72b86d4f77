package com.teldanex.mysymptomsbase.uihelper;

import androidx.fragment.app.Fragment;

import app.net.ApiRequest;
import app.net.HttpMethod;
import app.net.RequestType;
import app.db.DatabaseUpgrader;
import app.db.dao.FlattenedDao;
import app.db.dao.IngestedStore;
import app.model.IngestedDetail;
import app.model.IngestedItem;
import app.model.IngestedRef;
import app.model.SyncStatus;

import com.teldanex.mysymptoms.MySymptomsActivity;
import com.teldanex.mysymptoms.MySymptomsApplication;
import com.teldanex.mysymptoms.SessionManager;

import java.util.ArrayList;
import java.util.Iterator;

public class ItemListHelper {
	
	private FlattenedDao store;
	
	public ItemListHelper(Fragment context) {
		MySymptomsActivity activity = (MySymptomsActivity)(context.getActivity());
		IngestedRef ref = SessionManager.createSessionStore();
		IngestedStore ingestedStore = new IngestedStore(DatabaseUpgrader.database, ref);
		store = new FlattenedDao(DatabaseUpgrader.database, ref);
		
    }
    
    //	function to add item to recipe
    public boolean addItem(IngestedItem currentItem, ArrayList<IngestedDetail> recipeDetails)
    {
    	// A null list returns false, the same result as a duplicate.
    	if(recipeDetails == null)
    	{
    		return false;
    	}
    	// check if we have the same item already
    	Iterator<IngestedDetail> it = recipeDetails.iterator();
    	while(it.hasNext())
    	{
    		IngestedDetail currItem = (IngestedDetail)it.next();
    		// Duplicates match by uuid ignoring case; a duplicate is neither added nor counted as
    		// usage.
    		if(currItem.ingestedUuid.equalsIgnoreCase(currentItem.uuid))
    			return false;
    	}
    	// The new detail carries only the item's uuid; the other fields get the placeholders -1
    	// and null.
    	IngestedDetail newItem = new IngestedDetail(-1L, -1, -1, -1.0F, currentItem.uuid, -1L, null);
    	recipeDetails.add(newItem);
    	// Usage is counted only after the item was actually added.
    	updateUsage(currentItem);
    	return true;
    }

    //	function to remove item from recipe
    public boolean removeItem(String uuid, ArrayList<IngestedDetail> recipeDetails)
    {
    	if(recipeDetails == null)
    		return false;
    	// search the detail having the specified ingested uuid and remove
    	ArrayList<IngestedDetail> tmp = (ArrayList<IngestedDetail>) recipeDetails.clone();
    	// Walks a copy, so removing from the real list does not shift the indices being read.
    	// Every matching entry is removed, and true is returned even when nothing matched.
    	for(int i = 0; i < tmp.size(); i++)
    	{
    		IngestedDetail currItem = tmp.get(i);
    		if(uuid.equalsIgnoreCase(currItem.ingestedUuid))
    			recipeDetails.remove(currItem);
    	}
		return true;
    }

    //	function to rename ingested item
    public void renameItem(String prevUuid, String newUuid, ArrayList<IngestedDetail> recipeDetails)
    {
    	if(recipeDetails == null)
    		return;
    	// search the detail having the specified ingested uuid and rename
    	ArrayList<IngestedDetail> tmp = (ArrayList<IngestedDetail>) recipeDetails.clone();
    	// A matching entry is removed and re-added with the new uuid, so renamed entries move to
    	// the end of the list.
    	for(int i = 0; i < tmp.size(); i++)
    	{
    		IngestedDetail currItem = tmp.get(i);
    		if(prevUuid.equalsIgnoreCase(currItem.ingestedUuid))
    		{
    			recipeDetails.remove(currItem);
    			currItem.ingestedUuid = newUuid;
    			recipeDetails.add(currItem);
    		}
    	}
    }
	
    /**
     * Increments the server-side usage counter of an item that is in the cloud
     * @param item
     */
    private void updateUsage(IngestedItem item)
    {
    	// Only items already in the cloud are counted; the status is stored as the enum's ordinal.
    	if (item.cloudStatus != SyncStatus.INCLOUD.ordinal())
    	{
    		// item is not in the cloud, nothing to update
    		return;
    	}
	   	// if this item has no subingregients, ...
    	ArrayList<String> subIngreedients = store.getChildUuids(item.uuid);
	   	// Only items with no child uuids get a usage increment, so an item made of sub-ingredients
	   	// is never counted here.
	   	if(subIngreedients.size() == 0)
    	{
    		// ... increase it's usage counter on the server
   		 	ApiRequest request = new ApiRequest(RequestType.UPDATE_ITEM, MySymptomsApplication.cloudBaseUrl,
   						"/public/item/incrementusage/" + item.uuid, HttpMethod.PUT, null, true);
   		 	// The request is queued through the sync manager rather than sent at once, with the
   		 	// item's uuid passed along.
   		 	MySymptomsApplication.getInstance().syncManager.enqueueRequest(request, null, item.uuid);
    	}
    }
}
