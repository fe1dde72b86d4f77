/*
 * Opens a store listing for rating the app. With startupCheckEnabled set, it uses a market URI for
 * this package; otherwise it uses a fixed web product page. If no activity can handle the view
 * intent, a toast names the store that failed, chosen by the same flag.
 */
package app.report.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import com.teldanex.mysymptoms.MySymptomsActivity;

class ReviewButtonListener implements View.OnClickListener {
    final ReviewFragment reviewFragment;

    ReviewButtonListener(ReviewFragment reviewFragment) {
        this.reviewFragment = reviewFragment;
    }

    @Override
    public void onClick(View v) {
        Uri uri = MySymptomsActivity.startupCheckEnabled
                ? Uri.parse("market://details?id=" + reviewFragment.getActivity().getPackageName())
                : Uri.parse("http://www.amazon.com/gp/product/B000000000/ref=example");
        Intent intent = new Intent("android.intent.action.VIEW", uri);
        // ActivityNotFoundException is thrown when nothing on the device handles the URI, e.g. no
        // market app for the market scheme.
        try {
            reviewFragment.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            if (MySymptomsActivity.startupCheckEnabled) {
                Toast.makeText(reviewFragment.getActivity(), "Couldn't open Play Store", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(reviewFragment.getActivity(), "Couldn't open Amazon App Store", Toast.LENGTH_LONG).show();
            }
        }
    }
}
