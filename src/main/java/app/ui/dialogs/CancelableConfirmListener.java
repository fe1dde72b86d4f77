/*
 * Handles the confirm button of a merge dialog for a symptom and its parent item, choosing between
 * leaving the screen and running the merge.
 */
package app.ui.dialogs;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;

import app.model.IngestedItem;

// MERGE ITEMS CONFIRM - CANCELABLE
class CancelableConfirmListener implements OnClickListener {

	final ItemDetailFragment owner;
	final IngestedItem symptom;
	final IngestedItem parent;

	CancelableConfirmListener(ItemDetailFragment itemDetailFragment, 
			IngestedItem symptom, IngestedItem parent) {
		this.owner = itemDetailFragment;
		
		this.symptom = symptom;
		this.parent = parent;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		
		// With no serving size set, the dialog is cancelled and control returns to the caller
		// instead of merging.
		if(owner.servingSize == null) {
			dialog.cancel();
			owner.returnToCaller();
		}
		else {
			// Passes false as the last argument, where the non-cancelable confirm listener passes
			// true.
			ItemDetailFragment.runMergeItems(owner, symptom, parent, false);
		}
	}
}
