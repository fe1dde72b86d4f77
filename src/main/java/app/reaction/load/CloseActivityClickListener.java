/*
 * Click handler that closes the current screen by asking the activity to hide the keyboard and pop
 * it.
 */
package app.reaction.load;

import android.view.View;

import com.teldanex.mysymptoms.MySymptomsActivity;

class CloseActivityClickListener implements View.OnClickListener {
	final MySymptomsActivity activity;

	CloseActivityClickListener(PurchaseFragment purchaseFragment, MySymptomsActivity sma) {
		this.activity = sma;
	}

	@Override
	public void onClick(View v) {
		activity.hideKeyboardAndPop();
	}
}
