/*
 * Click listener that calls the row adapter owner's selectIndex with the fixed value -66.
 */
package app.diary.ui;

import android.view.View;

class EventClickListener implements View.OnClickListener {
    final RowAdapter owner;

    EventClickListener(RowAdapter rowAdapter) {
        this.owner = rowAdapter;
    }

    @Override
    public void onClick(View clickedView) {
        owner.owner.selectIndex(-66);
    }
}
