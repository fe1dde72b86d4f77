/*
 * Click listener that hands the fixed string "-9" to the row adapter owner's selectValue.
 */
package app.diary.ui;

import android.view.View;

class NoneClickListener implements android.view.View.OnClickListener {
    final RowAdapter owner;

    NoneClickListener(RowAdapter rowAdapter) {
        this.owner = rowAdapter;
    }

    @Override
    public void onClick(View v) {
        owner.owner.selectValue("-9");
    }
}
