/*
 * Close handler for the incorrect-password alert; a click only cancels that alert.
 */
package app.ui.dialogs;

import android.content.DialogInterface;

class IncorrectPasswordCloseListener implements DialogInterface.OnClickListener {
    IncorrectPasswordCloseListener(DeleteAccountFragment fragment) {
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        dialog.cancel();
    }
}
