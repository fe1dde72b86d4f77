/*
 * Runs the merge of a symptom into its parent item when the confirm button is clicked, passing
 * true as the final flag; unlike the cancelable variant it never checks the serving size.
 */
package app.ui.dialogs;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;

import app.model.IngestedItem;

// MERGE ITEMS CONFIRM
class ConfirmDialogListener implements OnClickListener {
	
	final ItemDetailFragment owner;
	final IngestedItem symptom;
	final IngestedItem parent;

	ConfirmDialogListener(ItemDetailFragment itemDetailFragment, 
			IngestedItem symptom, IngestedItem parent) {
		this.owner = itemDetailFragment;
		
		this.symptom = symptom;
		this.parent = parent;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		ItemDetailFragment.runMergeItems(owner, symptom, parent, true);			
	}
}
