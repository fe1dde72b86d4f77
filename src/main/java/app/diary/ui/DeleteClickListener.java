package app.diary.ui;

import android.view.View;

/**
 * Reports the row index to selectById on click, the same call the row button uses.
 */
class DeleteClickListener implements View.OnClickListener {
    final RowListAdapter owner;
    final int index;

    DeleteClickListener(RowListAdapter owner, int index) {
        this.owner = owner;
        this.index = index;
    }


    @Override
    public void onClick(View view) {
        owner.listener.selectById(index);
    }
}
