/*
 * On click passes the fixed value "-9" to selectValue on the owner adapter's owner.
 */
package app.diary.ui;

import android.view.View;

class NoneOptionClickListener implements View.OnClickListener {
    final RowAdapter owner;

    NoneOptionClickListener(RowAdapter owner) { this.owner = owner; }

    @Override
    public void onClick(View v) {
        owner.owner.selectValue("-9");
    }
}
