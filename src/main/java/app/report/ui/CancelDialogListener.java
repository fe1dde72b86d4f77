/*
 * Dialog button handler that just cancels the dialog it belongs to.
 */
package app.report.ui;

import android.content.DialogInterface;

class CancelDialogListener implements DialogInterface.OnClickListener {
    CancelDialogListener(SettingsFragment settingsFragment) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
