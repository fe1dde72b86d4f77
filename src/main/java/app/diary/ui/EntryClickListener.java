/*
 * Click listener tied to a single DialogAction; every click passes that stored action to the
 * owner's triggerAction.
 */
package app.diary.ui;

import android.view.View;

class EntryClickListener implements View.OnClickListener {
    final RowAdapter owner;
    final DialogAction entry;

    EntryClickListener(RowAdapter owner, DialogAction entry) {
        this.owner = owner;
        this.entry = entry;

    }


    @Override
    public void onClick(View view) {
        owner.owner.triggerAction(entry);
    }
}
