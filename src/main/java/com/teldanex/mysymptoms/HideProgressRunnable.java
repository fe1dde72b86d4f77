/*
 * Runnable that switches off the given activity's indeterminate progress indicator in the window
 * title; post it to the UI thread.
 */
package com.teldanex.mysymptoms;

class HideProgressRunnable implements Runnable {
    final LicenseCheckActivity activity;

    HideProgressRunnable(LicenseCheckActivity licenseCheckActivity) {
        this.activity = licenseCheckActivity;
    }

    @Override
    public void run() {
        this.activity.setProgressBarIndeterminateVisibility(false);
    }
}
