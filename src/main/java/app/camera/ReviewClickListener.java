/*
 * "Review" button: sets reviewAtEventNumber to -1 and saves the profile, then opens a store page.
 * When startupCheckEnabled is set, it opens the market details page for this app's package;
 * otherwise it opens a fixed web product page. If no installed app can handle the view intent, it
 * shows a toast naming the store it tried. The saved value stays changed even when opening the
 * page fails.
 */
package app.camera;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import com.teldanex.mysymptoms.MySymptomsActivity;

class ReviewClickListener implements View.OnClickListener {
    private final ReviewPromptFragment host;

    ReviewClickListener(ReviewPromptFragment host) {
        this.host = host;
    }

    @Override
    public void onClick(View view) {
        host.userData.reviewAtEventNumber = -1;
        host.dataStore.updateWithTransaction(host.userData);
        Uri uri;
        if (MySymptomsActivity.startupCheckEnabled) {
            uri = Uri.parse("market://details?id=" + host.getActivity().getPackageName());
        } else {
            uri = Uri.parse("http://www.amazon.com/gp/product/B009SN956A/ref=mas_pm_mysymptoms");
        }

        Intent storeIntent = new Intent(Intent.ACTION_VIEW, uri);
        // startActivity throws ActivityNotFoundException when nothing can handle the URI, so the
        // failure ends in a toast.
        try {
            host.startActivity(storeIntent);
        } catch (ActivityNotFoundException ex) {
            if (MySymptomsActivity.startupCheckEnabled)
                Toast.makeText(host.getActivity(), "Couldn't open Play Store", Toast.LENGTH_LONG).show();
            else
                Toast.makeText(host.getActivity(), "Couldn't open Amazon App Store", Toast.LENGTH_LONG).show();
        }
    }
}
