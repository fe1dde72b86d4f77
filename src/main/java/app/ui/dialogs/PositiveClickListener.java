package app.ui.dialogs;

import android.content.DialogInterface;

import app.model.UserSettings;

import com.teldanex.mysymptoms.SessionManager;

// Turns sharing on, stores that choice and saves the item with sharing
class PositiveClickListener implements android.content.DialogInterface.OnClickListener {
	/**
	 * Fragment whose share flag is set and whose item is then saved with sharing.
	 */
	final ItemDetailFragment fragment;
	final ItemChangeType changeType;

	PositiveClickListener(ItemDetailFragment detailFragment,
			ItemChangeType wasAdd) {
		this.fragment = detailFragment;
		this.changeType = wasAdd;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		fragment.shareOnSave = true;
		UserSettings settings = (UserSettings) SessionManager.getInstance()
				.getSession();
		// The saved session setting mirrors the fragment flag, so later saves share by default.
		settings.alwaysShare = fragment.shareOnSave;
		SessionManager.getInstance().saveSession(settings);
		// The flag and setting must be set first so the save after the thanks runs with sharing on.
		ItemDetailFragment.runShowThanksMessage(fragment, changeType);
	}
}
