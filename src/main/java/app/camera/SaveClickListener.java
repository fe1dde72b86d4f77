/*
 * Saves the quantity dialog on click by calling saveQuantity, with no checks of its own.
 */
package app.camera;

import android.view.View;

class SaveClickListener implements View.OnClickListener {

    SaveClickListener(QuantityDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        this.dialog.saveQuantity();
    }

    final QuantityDialog dialog;
}
