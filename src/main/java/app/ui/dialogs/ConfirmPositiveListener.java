/*
 * Positive-button handler for ConfirmDialogFragment that forwards the click to the fragment's
 * callback as onRefresh().
 */
package app.ui.dialogs;

import android.content.DialogInterface;

class ConfirmPositiveListener implements DialogInterface.OnClickListener {
    final ConfirmDialogFragment dialog;

    ConfirmPositiveListener(ConfirmDialogFragment dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.dialog.callback.onRefresh();
    }
}
