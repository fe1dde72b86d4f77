package com.teldanex.mysymptoms;

import android.content.DialogInterface;

/**
 * No on the first restore warning while a sync runs: closes the dialog and leaves without restoring.
 */
class RestoreDismissListener implements DialogInterface.OnClickListener {
    final RestoreActivity activity;

    RestoreDismissListener(RestoreActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // cancel() also runs the dialog's cancel listener; finishing leaves the diary as it was.
        dialog.cancel();
        activity.finish();
    }
}
