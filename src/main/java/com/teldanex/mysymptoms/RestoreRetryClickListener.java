package com.teldanex.mysymptoms;

import android.content.DialogInterface;

/**
 * Yes on the first restore warning while a sync runs: goes on to the final warning.
 */
class RestoreRetryClickListener implements DialogInterface.OnClickListener {
    final RestoreActivity activity;

    RestoreRetryClickListener(RestoreActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The button closes this dialog itself; showFinalWarning opens the final one.
        activity.showFinalWarning();
    }
}
