/*
 * Click handler that asks the purchase screen to query the purchase again.
 */
package app.reaction.load;

import android.view.View;

class ReloadClickListener implements View.OnClickListener {
	final PurchaseFragment fragment;

	ReloadClickListener(PurchaseFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		fragment.queryLitePurchase();
	}
}
