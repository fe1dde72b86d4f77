package app.camera;

import android.view.View;

class HideViewClickListener implements View.OnClickListener {
    final QuantityDialog dialog;

    HideViewClickListener(QuantityDialog dialog) {
        super();
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        // Gone, so the help view also stops taking up layout space.
        this.dialog.helpView.setVisibility(View.GONE);
    }
}
