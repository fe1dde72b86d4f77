/*
 * Click handler that opens the fragment's time picker only for a view whose id is exactly 1;
 * clicks on any other view are ignored.
 */
package app.report.ui;

import android.view.View;

class IdClickListener implements View.OnClickListener {
    final ReminderFragment2 fragment;

    IdClickListener(ReminderFragment2 fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == 1) {
            fragment.showTimePicker();
        }
    }
}
