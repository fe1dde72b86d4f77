/*
 * Dialog button handler that calls the settings fragment's showDeleteCancelled first and only then
 * cancels the dialog.
 */
package app.report.ui;

import android.content.DialogInterface;

class CancelAndRetryListener implements DialogInterface.OnClickListener {
    final SettingsFragment fragment;

    CancelAndRetryListener(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        fragment.showDeleteCancelled();
        dialog.cancel();
    }
}
