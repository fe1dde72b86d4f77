/*
 * Click listener holding a name string; a click passes it unchanged to the adapter owner's
 * selectBrand.
 */
package app.diary.ui;

import android.view.View;

class TitleClickListener implements View.OnClickListener {
    final RowAdapter owner;
    final String name;

    TitleClickListener(RowAdapter owner, String name) {
        this.owner = owner;
        this.name = name;
    }


    @Override
    public void onClick(View view) {
        owner.owner.selectBrand(name);
    }
}
