/*
 * Close handler for the account-error alert; a click only cancels that alert.
 */
package app.ui.dialogs;

import android.content.DialogInterface;

class AccountErrorCloseListener implements DialogInterface.OnClickListener {
    AccountErrorCloseListener(DeleteAccountFragment fragment) {
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        dialog.cancel();
    }
}
