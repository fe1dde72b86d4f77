/*
 * Click listener holding one DialogAction; a click hands that same action object to the adapter
 * owner's triggerAction.
 */
package app.diary.ui;

import android.view.View;

class EntryActionClickListener implements View.OnClickListener {
    final RowAdapter owner;
    final DialogAction entry;

    EntryActionClickListener(RowAdapter owner, DialogAction entry) {
        this.owner = owner;
        this.entry = entry;

    }


    @Override
    public void onClick(View view) {
        owner.owner.triggerAction(entry);
    }
}
