/*
 * Closes the dialog it is attached to by cancelling it on any button click; the fragment passed in
 * is not kept.
 */
package app.camera;

import android.content.DialogInterface;

class CancelDialogListener3 implements DialogInterface.OnClickListener {

    CancelDialogListener3(DiaryPageFragment fragment) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
