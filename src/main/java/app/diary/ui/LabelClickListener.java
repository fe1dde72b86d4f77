/*
 * Click listener holding a label string; a click passes it unchanged to the adapter owner's
 * selectBrand.
 */
package app.diary.ui;

import android.view.View;

class LabelClickListener implements View.OnClickListener {
    final RowAdapter owner;
    final String label;

    LabelClickListener(RowAdapter owner, String label) {
        this.owner = owner;
        this.label = label;
    }

    @Override
    public void onClick(View view) {
        owner.owner.selectBrand(label);
    }
}
