/*
 * Close handler for the account-deleted alert: a click only cancels that alert.
 */
package app.ui.dialogs;

import android.content.DialogInterface;

class AccountDeletedCloseListener implements DialogInterface.OnClickListener {
    AccountDeletedCloseListener(DeleteAccountFragment fragment) {
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        dialog.cancel();
    }
}
