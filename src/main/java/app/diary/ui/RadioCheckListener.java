/*
 * When the checked button changes, passes the checked view id rather than a position to
 * selectIndex; the id is -1 when the group is cleared.
 */
package app.diary.ui;

import android.widget.RadioGroup;

class RadioCheckListener implements RadioGroup.OnCheckedChangeListener {
    final RowAdapter owner;

    RadioCheckListener(RowAdapter owner) {
        this.owner = owner;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        owner.owner.selectIndex(checkedId);
    }
}
