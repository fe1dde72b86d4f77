/*
 * A positive click calls the mood fragment's markDeletedAndSave; the dialog and button index are
 * ignored.
 */
package app.camera;

import android.content.DialogInterface;

class DeleteConfirmListener implements DialogInterface.OnClickListener {
    private final MoodFragment host;

    DeleteConfirmListener(MoodFragment host) {
        this.host = host;
    }

    public void onClick(DialogInterface dialog, int which) {
        host.markDeletedAndSave();
    }
}
