package com.teldanex.mysymptoms;

import android.content.DialogInterface;

/**
 * No on the first restore warning (sync not running): closes the dialog and leaves without restoring.
 */
class RestoreDismissRetryListener implements DialogInterface.OnClickListener {
    final RestoreActivity activity;

    RestoreDismissRetryListener(RestoreActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // cancel() also runs the dialog's cancel listener; finishing leaves the diary unchanged.
        dialog.cancel();
        activity.finish();
    }
}
