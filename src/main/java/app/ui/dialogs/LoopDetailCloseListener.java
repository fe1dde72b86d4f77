/*
 * Exit-button handler that dismisses the LoopDetailFragment it was built with.
 */
package app.ui.dialogs;

import android.view.View;

class LoopDetailCloseListener implements View.OnClickListener {
    final LoopDetailFragment fragment;

    LoopDetailCloseListener(LoopDetailFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.dismiss();
    }
}
