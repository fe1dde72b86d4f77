/*
 * Uses the clicked button's label as the ingredient dialog's measure system, turns percentage mode
 * off and refreshes the units.
 */
package app.camera;

import android.view.View;
import android.widget.Button;

class SetFieldFromButtonClickListener
implements View.OnClickListener {

    SetFieldFromButtonClickListener(IngredientQuantityDialog ingredientQuantityDialog) {
        this.dialog = ingredientQuantityDialog;
    }

    @Override
    public void onClick(View v) {
        // The view must be a Button, or the cast throws; the label text is stored unchanged.
        String fieldVal = ((Button)v).getText().toString();
        this.dialog.measureSystem = fieldVal;
        this.dialog.isPercentage = false;
        this.dialog.refreshUnits();
    }

    final IngredientQuantityDialog dialog;
}
