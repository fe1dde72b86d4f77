/*
 * Dialog button handler that cancels its dialog; the fragment passed to the constructor is not
 * kept.
 */
package app.camera;

import android.content.DialogInterface;

class CancelDialogListener implements DialogInterface.OnClickListener {

    CancelDialogListener(ReactionEventFragment fragment) {

    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();

    }
}
