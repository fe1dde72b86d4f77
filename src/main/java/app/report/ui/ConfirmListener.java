/*
 * Dialog button handler that calls the settings fragment's showPasswordDialog; it does not cancel
 * the current dialog itself.
 */
package app.report.ui;

import android.content.DialogInterface;

class ConfirmListener implements DialogInterface.OnClickListener {
    final SettingsFragment fragment;

    ConfirmListener(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        fragment.showPasswordDialog();
    }
}
