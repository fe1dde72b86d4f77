package com.teldanex.mysymptoms;

import android.content.DialogInterface;

/**
 * No on the final warning: closes the dialog and leaves without restoring.
 */
class RestoreCancelListener implements DialogInterface.OnClickListener {
    final RestoreActivity activity;

    RestoreCancelListener(RestoreActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // cancel() also runs the dialog's cancel listener. Then the activity ends without a
        // restore.
        dialog.cancel();
        activity.finish();
    }
}
