package app.ui.dialogs;

import android.content.DialogInterface;

/**
 * Confirms removal of the association at the given adjusted index.
 */
class DeleteAssociationYesListener implements DialogInterface.OnClickListener {
    final LoopDetailFragment fragment;
    final int index;

    /**
     * index is the value already converted by selectById, not the raw list row.
     */
    DeleteAssociationYesListener(LoopDetailFragment fragment, int index) {
        this.fragment = fragment;
        this.index = index;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        fragment.deleteAssociation(index);
    }
}
