/*
 * Billing callback that writes the returned price onto the buy button when the query succeeds with
 * at least one product.
 */
package app.reaction.load;

import android.widget.Button;

import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.mhs.mysymptoms.R;

import java.util.List;

class ProductPriceListener implements SkuDetailsResponseListener {
	final PurchaseFragment fragment;

	ProductPriceListener(PurchaseFragment purchaseFragment) {
		this.fragment = purchaseFragment;
	}

	@Override
	public void onSkuDetailsResponse(int code, List purchases) {
		if (code==0 && purchases!=null && purchases.size()>0) {
			// With several products, each writes to the same button, so the last product's price
			// is what shows.
			for (SkuDetails item : (List<SkuDetails>) purchases) {
				String basePrice = item.getPrice();
				Button buyButton = (Button) fragment.rootView.findViewById(R.id.buyButton);
				buyButton.setText("Purchase for " + basePrice);
			}
		}
	}
}
