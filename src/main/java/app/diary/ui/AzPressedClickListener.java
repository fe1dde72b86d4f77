/*
 * Forwards a tap to the row adapter's owner as the AZ_PRESSED dialog action.
 */
package app.diary.ui;

import android.view.View;

class AzPressedClickListener implements android.view.View.OnClickListener {
    final RowAdapter owner;

    AzPressedClickListener(RowAdapter rowAdapter) {
        this.owner = rowAdapter;
    }

    @Override
    public void onClick(View view) {
        owner.owner.triggerAction(DialogAction.AZ_PRESSED);
    }
}
