/*
 * Dialog button handler that calls discardEvent on the stored EventFragment for any button; it
 * leaves the dialog itself untouched.
 */
package app.camera;

import android.content.DialogInterface;

class DialogButtonListener implements DialogInterface.OnClickListener {
    final EventFragment outer;

    DialogButtonListener(EventFragment fragment) {
        outer = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        outer.discardEvent();

    }
}
