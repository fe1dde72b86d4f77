/*
 * Click listener that passes the yes button's resource id to the row adapter owner's selectIndex
 * on each tap.
 */
package app.diary.ui;

import android.view.View;

import com.mhs.mysymptoms.R;

class YesClickListener implements android.view.View.OnClickListener {
    final RowAdapter owner;

    YesClickListener(RowAdapter rowAdapter) {
        this.owner = rowAdapter;
    }

    @Override
    public void onClick(View view) {
        owner.owner.selectIndex(R.id.yes_button);
    }
}
