/*
 * The fragment's listener is read when the button is clicked, not when the handler is built, so
 * the listener assigned last is the one called; a null listener throws NullPointerException.
 */
package app.camera;

import android.content.DialogInterface;

/**
 * Positive button handler that calls the dialog listener's onRefresh.
 */
class ConfirmClickListener2 implements DialogInterface.OnClickListener {
    final ConfirmDialogFragment fragment;

    ConfirmClickListener2(ConfirmDialogFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        this.fragment.listener.onRefresh();
    }
}
