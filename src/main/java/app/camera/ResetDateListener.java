package app.camera;

import android.content.DialogInterface;

/**
 * Cancel of the duration dialog: sets the shared dialog back to the values it was opened with.
 */
class ResetDateListener implements DialogInterface.OnClickListener {

    ResetDateListener(DurationDialog dialog) {
        this.fragment = dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only Cancel resets. DurationDialog.dialog is static, so the reset goes to whichever
        // dialog it currently holds.
        if (which == DialogInterface.BUTTON_NEGATIVE) DurationDialog.dialog.updateTime(fragment.hours, fragment.minutes);
    }

    final DurationDialog fragment;
}
