package app.diary.ui;

import android.view.View;

/**
 * Reports the row's name to the listener's selectByName on click.
 */
class RowClickListener implements View.OnClickListener {
    final String name;
    final RowListAdapter owner;


    RowClickListener(RowListAdapter owner, String name) {
        this.owner = owner;
        this.name = name;
    }


    @Override
    public void onClick(View view) {
        owner.listener.selectByName(name);
    }
}
