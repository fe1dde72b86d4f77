/*
 * Keeps a quantity dialog's whole and fraction pickers in step with the number typed into its text
 * field. After each edit it parses the field into dialog.quantity, then sets the two pickers from
 * that value unless the dialog flagged the change to be ignored.
 */
package app.camera;

import android.text.Editable;
import android.text.TextWatcher;

import java.util.Arrays;

class ConversionTextWatcher implements TextWatcher {

    ConversionTextWatcher(QuantityDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void afterTextChanged(Editable s) {
        String value = this.dialog.quantityField.getText().toString();
        // Commas become dots, so "2,5" parses as 2.5; text that still fails to parse leaves
        // quantity at its previous value.
        value = value.replaceAll(",", ".");
        if (value == null || value.length() <= 0) {
            this.dialog.quantity = 0.0f;
        } else {
            try {
                this.dialog.quantity = Float.parseFloat(value);
            }
            catch (Exception e) {}
        }
        // quantity is already updated at this point, so a flagged change still stores the number
        // but skips the picker sync once and clears the flag.
        if (this.dialog.ignoreChange) {
            this.dialog.ignoreChange = false;
            return;
        }
        if (this.dialog.quantity <= 10.87f) {
            // Example: 2.5 gives wholeNumber 2 and remainder 0.5, whose index in FRACTION_VALUES
            // becomes the fraction picker's value.
            int wholeNumber = (int)this.dialog.quantity;
            double remainder = (double)this.dialog.quantity - (double)wholeNumber;
            int decimalQuantity = Arrays.asList(QuantityDialog.FRACTION_VALUES).indexOf(remainder);
            this.dialog.digitPicker.setValue(wholeNumber);
            this.dialog.fractionPicker.setValue(decimalQuantity);
        } else {
            // Larger quantities cannot be shown by the pickers, so both reset to 0.
            this.dialog.digitPicker.setValue(0);
            this.dialog.fractionPicker.setValue(0);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int after) {
    }

    final QuantityDialog dialog;
}
