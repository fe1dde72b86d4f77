/*
 * Negative button handler for ConfirmDialogFragment: a click calls onRefreshComplete on the
 * fragment's listener, which is read at click time.
 */
package app.camera;

import android.content.DialogInterface;

class CancelClickListener3 implements DialogInterface.OnClickListener {
    final ConfirmDialogFragment fragment;

    CancelClickListener3(ConfirmDialogFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        this.fragment.listener.onRefreshComplete();
    }
}
