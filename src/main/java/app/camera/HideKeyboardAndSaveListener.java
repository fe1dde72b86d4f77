/*
 * Hides the soft keyboard for the ingredient quantity dialog's field, then saves the quantity.
 * Flag 2 is InputMethodManager.HIDE_NOT_ALWAYS and "input_method" is the input method service
 * name.
 */
package app.camera;

import android.view.View;
import android.view.inputmethod.InputMethodManager;

class HideKeyboardAndSaveListener
implements View.OnClickListener {

    HideKeyboardAndSaveListener(IngredientQuantityDialog ingredientQuantityDialog) {
        this.dialog = ingredientQuantityDialog;
    }

    @Override
    public void onClick(View v) {
        ((InputMethodManager)this.dialog.getActivity().getSystemService("input_method")).hideSoftInputFromWindow(this.dialog.quantityField.getWindowToken(), 2);
        // Saving runs after the keyboard is hidden, using the field's current text.
        this.dialog.saveQuantity();
    }

    final IngredientQuantityDialog dialog;
}
