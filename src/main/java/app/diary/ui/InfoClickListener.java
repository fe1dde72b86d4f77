package app.diary.ui;

import android.view.View;

/**
 * Passes the stored info to the owner's onSelected on click.
 */
class InfoClickListener implements View.OnClickListener {
    final RowAdapter owner;
    final String info;

    InfoClickListener(RowAdapter owner, String info) {
        this.owner = owner;
        this.info = info;
    }


    @Override
    public void onClick(View view) {
        owner.ownerAsListener.onSelected(info);
    }
}
