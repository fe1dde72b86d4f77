/*
 * Handles the camera error dialog's button by calling onRefresh on the listener the dialog holds,
 * which must be set first.
 */
package app.barcode;

import android.content.DialogInterface;

class RetryClickListener implements DialogInterface.OnClickListener {
    final CameraErrorDialog dialog;

    RetryClickListener(CameraErrorDialog dialog) { this.dialog = dialog; }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        dialog.listener.onRefresh();  // notify subscriber
    }
}
