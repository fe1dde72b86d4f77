/*
 * Click listener holding a tag string; a click passes it to the RowAdapter2 callback's
 * selectValue.
 */
package app.diary.ui;

import android.view.View;

class TagIndexClickListener implements View.OnClickListener {
    final RowAdapter2 owner;
    final String tag;

    TagIndexClickListener(RowAdapter2 owner, String tag) {
        this.owner = owner;
        this.tag = tag;
    }


    @Override
    public void onClick(View view) {
        owner.callback.selectValue(tag);
    }
}
