package app.reaction.load;

import android.view.View;

/**
 * Buys the premium upgrade when the buy button is clicked.
 */
class PurchaseClickListener implements View.OnClickListener {
	final PurchaseFragment fragment;

	PurchaseClickListener(PurchaseFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		// The fragment starts the purchase; its onValueChanged hears the outcome.
		fragment.purchase();
	}
}
