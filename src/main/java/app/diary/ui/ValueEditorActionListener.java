package app.diary.ui;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

/**
 * Done on the keyboard of the row's text field is passed to the owner's onEnterPressed and
 * consumed; other editor actions go on to the default handling.
 */
class ValueEditorActionListener implements TextView.OnEditorActionListener {
    final RowAdapter owner;

    ValueEditorActionListener(RowAdapter owner) {
        this.owner = owner;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        // Only Done is consumed. Returning false for other actions, such as Next, keeps their
        // default behaviour.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            owner.owner.onEnterPressed();
            handled = true;
        }
        return handled;
    }
}
