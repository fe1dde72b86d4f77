/*
 * Opens a fixed FAQ web page when the intro screen's button is tapped, by starting an ACTION_VIEW
 * intent from the intro activity it holds.
 */
package com.teldanex.mysymptoms;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

/**
 * Opens the FAQs on the web from the tips.
 */
class WebButtonListener implements View.OnClickListener {
    final IntroActivity activity;

    WebButtonListener(IntroActivity introActivity) {
        this.activity = introActivity;
    }

    @Override
    public void onClick(View view) {
        // The system picks the app that shows the web address; startActivity throws
        // ActivityNotFoundException when no installed app can handle it.
        this.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://appvendor.example/wp/faqs")));
    }
}
