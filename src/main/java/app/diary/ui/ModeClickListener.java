/*
 * Click listener holding an int mode; a click passes that value to the owner's selectIndex as an
 * index.
 */
package app.diary.ui;

import android.view.View;

class ModeClickListener implements View.OnClickListener {
    final RowAdapter owner;
    final int mode;

    ModeClickListener(RowAdapter owner, int mode) {
        this.owner = owner;
        this.mode = mode;
    }

    @Override
    public void onClick(View view) {
        owner.owner.selectIndex(mode);
    }
}
