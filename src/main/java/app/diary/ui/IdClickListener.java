/*
 * Click listener that sends its constructor-given id to the row adapter owner's selectIndex on
 * each tap.
 */
package app.diary.ui;

import android.view.View;

class IdClickListener implements android.view.View.OnClickListener {
    final RowAdapter owner;
    final int id;

    IdClickListener(RowAdapter rowAdapter, int id) {
        this.owner = rowAdapter;
        this.id = id;
    }

    @Override
    public void onClick(View view) {
        owner.owner.selectIndex(id);
    }
}
