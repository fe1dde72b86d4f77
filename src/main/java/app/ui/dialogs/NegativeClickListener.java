/*
 * Dialog button handler for the item detail screen. Its choice is kept in the session settings, so
 * later saves read the same alwaysShare value.
 */
package app.ui.dialogs;

import android.content.DialogInterface;

import app.model.UserSettings;

import com.teldanex.mysymptoms.SessionManager;

// Turns sharing off, stores that choice and saves the item
class NegativeClickListener implements android.content.DialogInterface.OnClickListener {
	final ItemDetailFragment fragment;
	final ItemChangeType changeType;

	NegativeClickListener(ItemDetailFragment detailFragment,
			ItemChangeType wasAdd) {
		this.fragment = detailFragment;
		this.changeType = wasAdd;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The flag is set before the save call so the item is saved with sharing off.
		fragment.shareOnSave = false;
		UserSettings settings = (UserSettings) SessionManager.getInstance()
				.getSession();
		settings.alwaysShare = fragment.shareOnSave;
		SessionManager.getInstance().saveSession(settings);
		ItemDetailFragment.runPersistItem(fragment, changeType);
	}
}
