/*
 * Sets the ingredient dialog's measure system to the clicked button's label, then clears
 * percentage mode and refreshes units.
 */
package app.camera;

import android.view.View;
import android.widget.Button;

class SetFieldFromButtonClickListener2
implements View.OnClickListener {

    SetFieldFromButtonClickListener2(IngredientQuantityDialog ingredientQuantityDialog) {
        this.dialog = ingredientQuantityDialog;
    }

    @Override
    public void onClick(View v) {
        // A view that is not a Button makes this cast throw; the label is stored as shown.
        String fieldVal = ((Button)v).getText().toString();
        this.dialog.measureSystem = fieldVal;
        this.dialog.isPercentage = false;
        this.dialog.refreshUnits();
    }

    final IngredientQuantityDialog dialog;
}
