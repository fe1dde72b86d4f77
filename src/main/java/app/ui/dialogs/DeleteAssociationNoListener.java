/*
 * No-button handler for the remove-association prompt; it only cancels the prompt, leaving the
 * links unchanged.
 */
package app.ui.dialogs;

import android.content.DialogInterface;

class DeleteAssociationNoListener implements DialogInterface.OnClickListener {
    DeleteAssociationNoListener(LoopDetailFragment fragment) {
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        dialog.cancel();
    }
}
