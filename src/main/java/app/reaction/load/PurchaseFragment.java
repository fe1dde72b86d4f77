package app.reaction.load;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import app.diary.ScreenFragment;

import com.mhs.mysymptoms.R;
import com.teldanex.mysymptoms.MySymptomsActivity;
import com.teldanex.mysymptoms.MySymptomsApplication;

/**
 * The premium upgrade screen of the lite version: the buy button shows the price once the store
 * gives it, and buys the upgrade through the application's LitePremiumPurchaseListener; a dialog
 * tells the outcome and leaves the screen.
 */
public class PurchaseFragment extends ScreenFragment implements BooleanListener {
	View rootView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.screen_purchase, container, false);
		trackScreen("PurchaseFragment");
		// Cast once here so the close button's listener gets the activity itself.
		MySymptomsActivity activity = (MySymptomsActivity) getActivity();
		rootView.findViewById(R.id.buyButton).setOnClickListener(new PurchaseClickListener(this));
		rootView.findViewById(R.id.reloadButton).setOnClickListener(new ReloadClickListener(this));
		rootView.findViewById(R.id.closeButton).setOnClickListener(new CloseActivityClickListener(this, activity));
		// The price is asked for each time the view is built, so the button gets it even after the
		// screen is rebuilt.
		queryLitePurchase();
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		((MySymptomsActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Premium Upgrade");
	}

	/**
	 * Asks the store for the upgrade's price, which ProductPriceListener puts on the buy button.
	 */
	void queryLitePurchase() {
		// The answer comes later through ProductPriceListener, not as a return value.
		MySymptomsApplication.getInstance().getReminderManager().queryPremiumDetails(new ProductPriceListener(this));
	}

	/**
	 * Starts buying the upgrade; onValueChanged hears the outcome.
	 */
	void purchase() {
		MySymptomsApplication.getInstance().getReminderManager().purchasePremium(getActivity(), this);
	}

	/**
	 * Tells the outcome of the purchase; closing the dialog leaves the screen.
	 */
	@Override
	public void onValueChanged(boolean paid) {
		// The store may answer after the fragment has left its activity; no dialog can be built
		// then.
		if (getActivity() == null) {
			return;
		}
		// Both outcomes end in the same dialog, and its OK button leaves the screen either way.
		new AlertDialog.Builder(getActivity())
				.setTitle(paid ? "Thank you" : "Purchase not completed")
				.setMessage(paid ? "The premium features are now unlocked." : "The upgrade was not bought, so nothing was charged.")
				.setPositiveButton("OK", new DismissDialogClickListener(this, (MySymptomsActivity) getActivity()))
				.show();
	}
}
