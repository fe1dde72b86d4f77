/*
 * Switches the ingredient dialog to volume measures and clears percentage mode. Both fields are
 * set before refreshUnits so that it rebuilds units from the new values.
 */
package app.camera;

import android.view.View;

class SelectVolumeClickListener
implements View.OnClickListener {

    SelectVolumeClickListener(IngredientQuantityDialog ingredientQuantityDialog) {
        this.dialog = ingredientQuantityDialog;
    }

    @Override
    public void onClick(View v) {
        this.dialog.measureType = "volume";
        this.dialog.isPercentage = false;
        this.dialog.refreshUnits();
    }

    final IngredientQuantityDialog dialog;
}
