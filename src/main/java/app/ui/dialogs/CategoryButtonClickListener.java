/*
 * Routes clicks on the item detail screen's buttons by view id to one of five actions: barcode
 * scan, manual entry, change type, add ingredient, or open an existing ingredient. The ids are
 * positional, so each target id is computed from the owner's category, whether a parent name
 * exists and the ingredient count. The ids are then tested in a fixed else-if order where the
 * first match wins.
 */
package app.ui.dialogs;

import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import app.barcode.BarcodeResultHandler;
import app.barcode.BarcodeScannerFragment;
import app.model.IngestedItem;

import com.mhs.mysymptoms.R;
import com.teldanex.mysymptoms.MySymptomsActivity;

// BUTTON CLICK HANDLER FOR THE ITEM DETAIL SCREEN
class CategoryButtonClickListener implements OnClickListener {

	final ItemDetailFragment owner;

	CategoryButtonClickListener(ItemDetailFragment fragment) {
		this.owner = fragment;
	}

	@Override
	public void onClick(View view) {
		
		// Button ids shift with the category and with whether a parent is shown
		boolean foodDrinkMedSupp = false;
		int adjuster = 0;
		// Only these four categories get the scan button; any other category shifts the later ids
		// down by two.
		if(owner.category.label.equalsIgnoreCase("Drinks") ||
				owner.category.label.equalsIgnoreCase("Foods") ||
						owner.category.label.equalsIgnoreCase("Medications") ||
								owner.category.label.equalsIgnoreCase("Supplements")) {
			foodDrinkMedSupp = true;
		}
		else {
			adjuster = -2;
		}
		
		// parentAdjuster is 2 with a parent name and 1 without, and foodsAdjuster drops one more
		// for non-Foods categories. Example: Foods with a parent gives scan 4, manual 6, change
		// type 7, add ingredient 9 and ingredients from 10.
		int parentAdjuster = 2;
		if(owner.parentName == null) {
			parentAdjuster--;
		}
		
		int foodsAdjuster = parentAdjuster;
		if(!(owner.category.label.equalsIgnoreCase("Foods"))) {
			foodsAdjuster--;
		}
		
		if(foodDrinkMedSupp && view.getId() == 2 + parentAdjuster) {
			
			// scan barcode
			MySymptomsActivity activity = (MySymptomsActivity)owner.getActivity();
			// The cast requires the owner fragment to implement BarcodeResultHandler, or it throws
			// ClassCastException.
			activity.pushFragmentAnimated(
					BarcodeScannerFragment.newInstance((BarcodeResultHandler)owner), 
					true);
		}
		
		// Manual Entry Mode
		else if(view.getId() == 4 + adjuster + parentAdjuster) {
			// Cleared here and set in the add-ingredient branch, recording on the owner which
			// button started the search.
			owner.isIngredientMode = false;
			MySymptomsActivity activity = (MySymptomsActivity)owner.getActivity();
			activity.pushFragmentAnimated(
					SearchFragment.newKindInstance(owner, owner.category, owner.item, owner.servingSize, owner.isIngredientMode), 
					true);
		}
		
		// Look for change type button
		else if(owner.category.label.equalsIgnoreCase("Foods") && view.getId() == 5 + parentAdjuster) {
			owner.showChangeTypeDialog();
			return;
		}
		
		// Add Ingredient
		else if(view.getId() == 7 + adjuster + foodsAdjuster) {
			owner.isIngredientMode = true;
			MySymptomsActivity activity = (MySymptomsActivity)owner.getActivity();
			activity.pushFragmentAnimated(
					SearchFragment.newInstance(owner, owner.category, owner.item, owner.servingSize), 
					true);
		}
		
		// Edit an existing ingredient
		else if(view.getId() > 7 + adjuster + foodsAdjuster && view.getId() <= 7 + adjuster + foodsAdjuster + owner.ingredientUuids.size()) {
			// Ingredient rows follow the add button: with Drinks and a parent, three ingredients
			// take ids 9 to 11. The row's hidden uuid view names the ingredient to open in view
			// mode under this item's name.
			TextView tv = (TextView)view.findViewById(R.id.uuid);
			String uuid = (String) tv.getText();
			IngestedItem ingredient = owner.itemDao.findByUuid(uuid);
			
			MySymptomsActivity activity = (MySymptomsActivity)owner.getActivity();
			activity.pushFragmentAnimated(
					ItemDetailFragment.newInstanceWithParentName(owner, ingredient, null, EditMode.VIEW, owner.item.name), 
					true);
		}
	}
}
