/*
 * Makes the toggle buttons in a radio group act as a single choice: only the child whose id
 * matches the checked id stays checked, and that id goes to selectIndex.
 */
package app.diary.ui;

import android.widget.RadioGroup;
import android.widget.ToggleButton;

class ToggleGroupListener implements RadioGroup.OnCheckedChangeListener {
    final RowAdapter2 owner;

    ToggleGroupListener(RowAdapter2 owner) {
        this.owner = owner;
    }


    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int i) {
        for (int j = 0; j < radioGroup.getChildCount(); j++) {
            // Every child must be a ToggleButton, or this cast throws.
            ToggleButton view = (ToggleButton) radioGroup.getChildAt(j);
            view.setChecked(view.getId() == i);
        }
        owner.callback.selectIndex(i);
    }
}
