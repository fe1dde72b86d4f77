/*
 * Close-button handler that dismisses the LoopIssueFragment it was built with.
 */
package app.ui.dialogs;

import android.view.View;

class ItemAssocCloseListener implements View.OnClickListener {
    final LoopIssueFragment fragment;

    ItemAssocCloseListener(LoopIssueFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.dismiss();
    }
}
