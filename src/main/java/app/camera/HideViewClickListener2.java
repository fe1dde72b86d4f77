package app.camera;

import android.view.View;

class HideViewClickListener2
implements View.OnClickListener {

    HideViewClickListener2(IngredientQuantityDialog ingredientQuantityDialog) {
        this.dialog = ingredientQuantityDialog;
    }

    @Override
    public void onClick(View v) {
        // 8 is View.GONE, so the help view is hidden and also takes no layout space.
        this.dialog.helpView.setVisibility(8);
    }

    final IngredientQuantityDialog dialog;
}
