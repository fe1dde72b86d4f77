/*
 * Click listener for the quantity dialog that does nothing, ignoring its argument.
 */
package app.camera;

import android.view.View;

class NoOpC2ClickListener
implements View.OnClickListener {

    NoOpC2ClickListener(QuantityDialog quantityDialog) {
    }

    @Override
    public void onClick(View v) {
    }
}
