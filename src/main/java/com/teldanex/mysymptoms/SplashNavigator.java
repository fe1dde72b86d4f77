package com.teldanex.mysymptoms;

import android.app.Activity;
import android.content.Intent;

import app.model.Profile;

/**
 * Leaves the splash: for the store build to the licence check, else to the intro until it has
 * been completed once, then to the main screen.
 */
class SplashNavigator implements Runnable {
    final Activity activity;

    SplashNavigator(Activity splashActivity) {
        this.activity = splashActivity;
    }

    @Override
    public void run() {
        Class next;
        // Builds with the startup check skip the intro test here and go to the licence check
        // first.
        if (MySymptomsActivity.startupCheckEnabled) {
            next = LicenseCheckActivity.class;
        } else {
            Profile settings = MySymptomsApplication.getInstance().loadSettings();
            // The intro shows until acceptedTerms is set.
            next = settings.acceptedTerms ? MySymptomsActivity.class : IntroActivity.class;
        }
        this.activity.startActivity(new Intent(this.activity, next));
        // Finishing keeps back from returning to the splash.
        this.activity.finish();
    }
}
