package app.camera;

import android.content.DialogInterface;

/**
 * "No" of the delete question: closes the dialog and keeps the entry.
 */
class CancelClickListener implements DialogInterface.OnClickListener {

    /**
     * The fragment goes unused. The dialog only closes.
     */
    CancelClickListener(BowelEventFragment fragment) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
