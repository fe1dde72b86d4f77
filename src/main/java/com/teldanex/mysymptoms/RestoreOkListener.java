package com.teldanex.mysymptoms;

import android.content.DialogInterface;

/**
 * Yes on the first restore warning (sync not running): goes on to the final warning.
 */
class RestoreOkListener implements DialogInterface.OnClickListener {
    final RestoreActivity activity;

    RestoreOkListener(RestoreActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The button closes this dialog itself; showFinalWarning opens the next one.
        activity.showFinalWarning();
    }
}
