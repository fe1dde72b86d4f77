/*
 * Dialog button handler that does nothing on click, so the button has only the dialog's own
 * default effect.
 */
package app.report.ui;

import android.content.DialogInterface;

class EmptyDialogListener implements DialogInterface.OnClickListener {
    EmptyDialogListener(SettingsFragment settingsFragment) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // intentionally empty
    }
}
