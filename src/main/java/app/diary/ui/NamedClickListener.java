/*
 * Click listener that passes the label captured at construction to the row adapter owner's
 * selectBrand.
 */
package app.diary.ui;

import android.view.View;

class NamedClickListener implements View.OnClickListener {
    final RowAdapter owner;
    final String value;

    NamedClickListener(RowAdapter rowAdapter, String label) {
        this.owner = rowAdapter;
        this.value = label;
    }

    @Override
    public void onClick(View clickedView) {
        owner.owner.selectBrand(value);
    }
}
