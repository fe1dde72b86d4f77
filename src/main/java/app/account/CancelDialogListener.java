/*
 * Dialog button listener that cancels the dialog it belongs to; the PasswordFocusListener argument
 * is ignored and not kept.
 */
package app.account;

import android.content.DialogInterface;

class CancelDialogListener implements android.content.DialogInterface.OnClickListener {
    CancelDialogListener(PasswordFocusListener passwordFocusListener) {
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.cancel();
    }
}
