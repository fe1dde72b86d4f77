/*
 * Shows the edit text's cursor again on click, undoing HideCursorEditorListener; the dialog
 * argument is not stored.
 */
package app.camera;

import android.view.View;
import android.widget.EditText;

class ShowCursorClickListener implements View.OnClickListener {
    final EditText editText;

    ShowCursorClickListener(IngredientQuantityDialog dialog, EditText editText) {
        super();
        this.editText = editText;
    }

    @Override
    public void onClick(View view) {
        this.editText.setCursorVisible(true);
    }
}
