package app.diary.ui;

import android.view.View;

/**
 * Reports the row index to the listener's selectById on click.
 */
class RowButtonClickListener implements View.OnClickListener {
    final int index;
    final RowListAdapter owner;


    RowButtonClickListener(RowListAdapter owner, int index) {
        this.owner = owner;
        this.index = index;
    }


    @Override
    public void onClick(View view) {
        owner.listener.selectById(index);
    }
}
