package app.camera;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

/**
 * Hides the cursor of the quantity field when Done is pressed. Returning false lets the default
 * Done action, such as closing the keyboard, still run.
 */
class CursorHideListener implements TextView.OnEditorActionListener {

    CursorHideListener(QuantityDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only Done hides the cursor. Other editor actions leave it as it is.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            this.dialog.quantityField.setCursorVisible(false);
        }
        return false;
    }

    final QuantityDialog dialog;
}
