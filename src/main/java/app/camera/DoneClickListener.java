/*
 * Sends a Done click on the quantity dialog to saveQuantity, ignoring the clicked view.
 */
package app.camera;

import android.view.View;

class DoneClickListener implements View.OnClickListener {


    DoneClickListener(QuantityDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // All completion logic lives in dialog.saveQuantity().
        this.dialog.saveQuantity();
    }

    final QuantityDialog dialog;
}
