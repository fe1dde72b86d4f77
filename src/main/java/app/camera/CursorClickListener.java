package app.camera;

import android.view.View;

/**
 * Shows the cursor of the quantity field once it is tapped.
 */
class CursorClickListener implements View.OnClickListener {

    CursorClickListener(QuantityDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // The cursor shows only after a tap. CursorHideListener hides it again on Done.
        this.dialog.quantityField.setCursorVisible(true);
    }

    final QuantityDialog dialog;
}
