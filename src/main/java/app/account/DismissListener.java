/*
 * Click handler for the Close button of error dialogs. It does nothing, so the tap only dismisses
 * the dialog.
 */
package app.account;

import android.content.DialogInterface;

class DismissListener implements DialogInterface.OnClickListener {
    DismissListener(RegistrationFragment fragment) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
