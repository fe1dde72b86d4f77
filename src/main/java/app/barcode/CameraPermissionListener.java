/*
 * Handles the rationale dialog's Allow button by asking the system for the camera permission with
 * request code 12, which the fragment's onRequestPermissionsResult answers.
 */
package app.barcode;

import android.Manifest;
import android.content.DialogInterface;

class CameraPermissionListener implements DialogInterface.OnClickListener {
    final BarcodeScannerFragment fragment;

    CameraPermissionListener(BarcodeScannerFragment fragment) { this.fragment = fragment;}

    @Override
    public void onClick(DialogInterface dialog, int which) {
        fragment.requestPermissions(new String[]{Manifest.permission.CAMERA},
                12);
    }
}
