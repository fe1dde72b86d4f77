/*
 * Flips the search fragment's multi-select mode and mirrors the new state onto the clicked
 * button's selected flag.
 */
package app.ui.dialogs;

import android.view.View;
import android.widget.ImageButton;

class ToggleSelectedClickListener implements View.OnClickListener {
    final SearchFragment fragment;

    ToggleSelectedClickListener(SearchFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.multiSelectEnabled = fragment.multiSelectEnabled == false;
        ImageButton selectButton = (ImageButton) v;
        // The selected flag lets the button's drawable show the current mode.
        v.setSelected(fragment.multiSelectEnabled);
    }
}
