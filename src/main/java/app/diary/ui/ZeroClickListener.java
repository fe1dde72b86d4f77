/*
 * On click, passes the fixed string "-9" to the owner's selectValue, ignoring which view was
 * clicked.
 */
package app.diary.ui;

import android.view.View;

class ZeroClickListener implements View.OnClickListener {
    final RowAdapter owner;

    ZeroClickListener(RowAdapter owner) {
        this.owner = owner;
    }


    @Override
    public void onClick(View view) {
        owner.owner.selectValue("-9");
    }
}
