package app.camera;

import android.content.DialogInterface;

/**
 * "No" of the delete question: closes the dialog and keeps the event.
 */
class CancelClickListener2 implements DialogInterface.OnClickListener {

    /**
     * The fragment goes unused. The dialog only closes.
     */
    CancelClickListener2(EventFragment fragment) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
