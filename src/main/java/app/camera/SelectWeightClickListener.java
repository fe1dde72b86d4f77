/*
 * Switches the ingredient dialog to weight measures and clears percentage mode. Both fields are
 * set before refreshUnits so that it rebuilds units from the new values.
 */
package app.camera;

import android.view.View;

class SelectWeightClickListener
implements View.OnClickListener {

    SelectWeightClickListener(IngredientQuantityDialog ingredientQuantityDialog) {
        this.dialog = ingredientQuantityDialog;
    }

    @Override
    public void onClick(View v) {
        this.dialog.measureType = "weight";
        this.dialog.isPercentage = false;
        this.dialog.refreshUnits();
    }

    final IngredientQuantityDialog dialog;
}
