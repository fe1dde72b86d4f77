package com.teldanex.mysymptoms;

import android.content.DialogInterface;

/**
 * Yes on the final warning: replaces the diary with the opened backup file.
 */
class RestoreResetListener implements DialogInterface.OnClickListener {
    final RestoreActivity activity;

    RestoreResetListener(RestoreActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The button closes the dialog itself; the restore starts straight from the click.
        activity.restoreFromIntent();
    }
}
