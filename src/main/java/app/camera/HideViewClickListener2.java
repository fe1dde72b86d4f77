package app.camera;

import android.view.View;

class HideViewClickListener2
implements View.OnClickListener {

    HideViewClickListener2(IngredientQuantityDialog ingredientQuantityDialog) {
        this.dialog = ingredientQuantityDialog;
    }

    @Override
    public void onClick(View v) {
        // Gone, so the help view is hidden and also takes no layout space.
        this.dialog.helpView.setVisibility(View.GONE);
    }

    final IngredientQuantityDialog dialog;
}
