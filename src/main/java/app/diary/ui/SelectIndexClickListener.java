/*
 * Click listener bound to one index for a RowAdapter2; a click passes that index to the callback's
 * selectIndex.
 */
package app.diary.ui;

import android.view.View;

class SelectIndexClickListener implements View.OnClickListener {
    final RowAdapter2 owner;
    final int index;

    SelectIndexClickListener(RowAdapter2 owner, int index) {
        this.owner = owner;
        this.index = index;
    }


    @Override
    public void onClick(View view) {
        owner.callback.selectIndex(index);
    }
}
