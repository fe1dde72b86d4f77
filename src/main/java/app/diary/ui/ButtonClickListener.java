/*
 * Click listener that passes its fixed, constructor-given id to the row adapter owner's
 * selectIndex on each tap.
 */
package app.diary.ui;

import android.view.View;

class ButtonClickListener implements android.view.View.OnClickListener {
    final RowAdapter owner;
    final int id;

    ButtonClickListener(RowAdapter rowAdapter, int id) {
        this.owner = rowAdapter;
        this.id = id;
    }

    @Override
    public void onClick(View view) {
        owner.owner.selectIndex(id);
    }
}
