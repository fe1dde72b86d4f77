/*
 * Negative-button handler for ConfirmDialogFragment that forwards the click to the fragment's
 * callback as onRefreshComplete().
 */
package app.ui.dialogs;

import android.content.DialogInterface;

class ConfirmNegativeListener implements DialogInterface.OnClickListener {
    final ConfirmDialogFragment dialog;

    ConfirmNegativeListener(ConfirmDialogFragment dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.dialog.callback.onRefreshComplete();
    }
}
