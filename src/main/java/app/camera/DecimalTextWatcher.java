package app.camera;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.util.Arrays;

/**
 * Reads the typed quantity into the dialog and mirrors it in the two pickers.
 */
class DecimalTextWatcher implements TextWatcher {

    DecimalTextWatcher(IngredientQuantityDialog dialog, EditText field) {
        this.dialog = dialog;
        this.field = field;
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Decimal commas are accepted, so "1,5" reads as 1.5. Empty text means 0; text that does
        // not parse keeps the previous quantity.
        String value = this.field.getText().toString().replaceAll(",", ".");
        if (value.length() == 0) {
            this.dialog.quantity = 0.0f;
        } else {
            try {
                this.dialog.quantity = Float.parseFloat(value);
            } catch (NumberFormatException e) {
            }
        }
        // The pickers reach 10 7/8 at most; larger amounts set both to 0. A fraction that is not
        // a whole eighth finds no picker value and leaves the fraction picker at its lowest.
        if (this.dialog.quantity <= 10.87f) {
            // Example: 2.375 gives whole 2 and fraction 0.375. Eighths are exact in binary, so
            // they match a picker value exactly.
            int whole = (int) this.dialog.quantity;
            double fraction = (double) this.dialog.quantity - whole;
            this.dialog.digitPicker.setValue(whole);
            this.dialog.fractionPicker.setValue(Arrays.asList(IngredientQuantityDialog.FRACTION_VALUES).indexOf(fraction));
        } else {
            this.dialog.digitPicker.setValue(0);
            this.dialog.fractionPicker.setValue(0);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    final IngredientQuantityDialog dialog;
    final EditText field;
}
