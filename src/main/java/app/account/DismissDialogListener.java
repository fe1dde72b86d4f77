/*
 * Dialog button listener that cancels its dialog when pressed; the EmailFocusListener passed in is
 * ignored and not kept.
 */
package app.account;

import android.content.DialogInterface;

class DismissDialogListener implements android.content.DialogInterface.OnClickListener {
    DismissDialogListener(EmailFocusListener emailFocusListener) {
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.cancel();
    }
}
