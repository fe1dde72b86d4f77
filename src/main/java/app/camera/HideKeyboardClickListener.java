/*
 * Hides the ingredient dialog's keyboard (flag 2, HIDE_NOT_ALWAYS) from its quantity field's
 * window and then saves, exactly like the save listener paired with it.
 */
package app.camera;

import android.view.View;
import android.view.inputmethod.InputMethodManager;

class HideKeyboardClickListener
implements View.OnClickListener {

    HideKeyboardClickListener(IngredientQuantityDialog ingredientQuantityDialog) {
        this.dialog = ingredientQuantityDialog;
    }

    @Override
    public void onClick(View v) {
        ((InputMethodManager)this.dialog.getActivity().getSystemService("input_method")).hideSoftInputFromWindow(this.dialog.quantityField.getWindowToken(), 2);
        // The same dialog object supplies both the window token and the save.
        this.dialog.saveQuantity();
    }

    final IngredientQuantityDialog dialog;
}
