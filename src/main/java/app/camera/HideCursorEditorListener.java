/*
 * Hides the edit text's cursor on any editor action and returns false, so the default handling of
 * that action still runs. The dialog argument is not kept.
 */
package app.camera;

import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

class HideCursorEditorListener implements TextView.OnEditorActionListener {
    final EditText editText;

    HideCursorEditorListener(IngredientQuantityDialog dialog, EditText editText) {
        super();
        this.editText = editText;
    }

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        this.editText.setCursorVisible(false);
        return false;
    }
}
