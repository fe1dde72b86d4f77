/*
 * Dialog button handler that calls deleteEvent on the stored ReactionEventFragment, whichever
 * button was clicked.
 */
package app.camera;

import android.content.DialogInterface;

class ConfirmClickListener implements DialogInterface.OnClickListener {
    final ReactionEventFragment outer;

    ConfirmClickListener(ReactionEventFragment fragment) {
        outer = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        outer.deleteEvent();
    }
}
