/*
 * Cancels the clicked dialog; the fragment passed to the constructor is ignored.
 */
package app.camera;

import android.content.DialogInterface;

class CancelDialogClickListener implements DialogInterface.OnClickListener {
    CancelDialogClickListener(MoodFragment moodFragment) {
    }

    public void onClick(DialogInterface dialog, int id) {
        dialog.cancel();
    }
}
