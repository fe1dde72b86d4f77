/*
 * Click listener holding one row index; any click passes that same index unchanged to the adapter
 * owner's selectIndex.
 */
package app.diary.ui;

import android.view.View;

class ActionIndexClickListener implements View.OnClickListener {
    final RowAdapter owner;
    final int index;

    ActionIndexClickListener(RowAdapter owner, int index) {
        this.owner = owner;
        this.index = index;
    }


    @Override
    public void onClick(View view) {
        owner.owner.selectIndex(index);
    }
}
