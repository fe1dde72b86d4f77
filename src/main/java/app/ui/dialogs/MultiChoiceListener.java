/*
 * Checkbox handler in a dialog that stores the inverse of the checked state as the session's
 * alwaysAsk setting and saves it, so a checked box turns asking off.
 */
package app.ui.dialogs;

import android.content.DialogInterface;

import app.model.UserSettings;

import com.teldanex.mysymptoms.SessionManager;

class MultiChoiceListener implements DialogInterface.OnMultiChoiceClickListener {

	MultiChoiceListener(ItemDetailFragment parentFragment) {
	}

	@Override
	public void onClick(DialogInterface dialog, int which, boolean isChecked) {
		UserSettings settings = (UserSettings) SessionManager.getInstance()
				.getSession();
		settings.alwaysAsk = !(isChecked);
		SessionManager.getInstance().saveSession(settings);
	}
}
