/*
 * View click handler that dismisses the AlertDialog given to its constructor; the
 * DurationPickerFragment argument is not kept.
 */
package app.camera;

import android.app.AlertDialog;
import android.view.View;

class DismissClickListener implements View.OnClickListener {
    final AlertDialog dialog;

    DismissClickListener(DurationPickerFragment fragment, AlertDialog dur) {

        dialog = dur;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }

}
