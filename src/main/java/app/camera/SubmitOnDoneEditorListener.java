/*
 * Commits the quantity dialog's size editor when the keyboard's Done action fires.
 */
package app.camera;

import android.view.KeyEvent;
import android.widget.TextView;

class SubmitOnDoneEditorListener implements TextView.OnEditorActionListener {

    SubmitOnDoneEditorListener(QuantityDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // 6 is EditorInfo.IME_ACTION_DONE
        if (actionId == 6) {
            this.dialog.commitSizeEditor();
        }
        // Returning false leaves the action unconsumed, so the editor still runs its default
        // handling.
        return false;
    }

    final QuantityDialog dialog;
}
