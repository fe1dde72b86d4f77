/*
 * On confirmation, deletes all of the owner item's data, tells the owner's callback if one is set,
 * requests a sync and pops the screen with the keyboard hidden.
 */
package app.ui.dialogs;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;

import com.teldanex.mysymptoms.MySymptomsActivity;
import com.teldanex.mysymptoms.MySymptomsApplication;

// RESET ALL ITEM DATA
class ConfirmResetClickListener implements OnClickListener {

	final ItemDetailFragment owner;

	ConfirmResetClickListener(ItemDetailFragment fragment) {
		this.owner = fragment;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		owner.deleteItemData();
		// The callback is optional; when it is null the notification is skipped.
		if(owner.callback != null) {
			owner.callback.onToggle(true);
		}
		
		MySymptomsApplication.getInstance().requestSync();
		MySymptomsActivity activity = (MySymptomsActivity)owner.getActivity();
		activity.hideKeyboardAndPop();
	}
}
