package app.camera;

import android.view.View;

import com.teldanex.mysymptomsbase.rows.NamedToggle;

/**
 * Row clicks of the bowel movement screen. Each row's view id is its position in the rows, so a
 * click on one of the seven Bristol type rows stores that type (1 to 7, in list order) as the
 * entry's intensity and redraws the rows with it highlighted.
 */
class ItemClickListener implements View.OnClickListener {
    final BowelEventFragment owner;

    ItemClickListener(BowelEventFragment fragment) {
        this.owner = fragment;
    }

    @Override
    public void onClick(View v) {
        int position = v.getId();
        // Rows that are not NamedToggle are ignored.
        if (owner.rows.get(position) instanceof NamedToggle) {
            // The first Bristol row follows the space, the event, the time and the header rows.
            owner.entry.intensity = position - FIRST_TYPE_ROW + 1;
            owner.refreshRows();
        }
    }

    private static final int FIRST_TYPE_ROW = 4;
}
