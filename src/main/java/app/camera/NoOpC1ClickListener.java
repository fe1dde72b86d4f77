/*
 * Click listener for the ingredient quantity dialog that does nothing; its argument is dropped.
 */
package app.camera;

import android.view.View;

class NoOpC1ClickListener
implements View.OnClickListener {

    NoOpC1ClickListener(IngredientQuantityDialog ingredientQuantityDialog) {
    }

    @Override
    public void onClick(View v) {
    }
}
