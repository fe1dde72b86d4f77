/*
 * Dialog button handler that cancels its dialog when pressed; the fragment passed in is not kept.
 */
package app.report.ui;

import android.content.DialogInterface;

class CancelListener implements android.content.DialogInterface.OnClickListener {
    CancelListener(MoreFragment morefragment) {
        super();
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        dialog.cancel();
    }
}
