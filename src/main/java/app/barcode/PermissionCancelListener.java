/*
 * Handles the rationale dialog's Deny button: it only cancels the dialog, so no permission request
 * is made.
 */
package app.barcode;

import android.content.DialogInterface;

class PermissionCancelListener implements DialogInterface.OnClickListener {
    PermissionCancelListener(BarcodeScannerFragment fragment) { }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
