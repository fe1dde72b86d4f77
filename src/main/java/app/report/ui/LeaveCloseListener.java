/*
 * Close handler for the study-left dialog; cancels that dialog and ignores the fragment passed in.
 */
package app.report.ui;

import android.content.DialogInterface;

class LeaveCloseListener implements android.content.DialogInterface.OnClickListener {
    LeaveCloseListener(ResearchStudiesFragment researchstudiesfragment) {
        super();
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        dialog.cancel();
    }
}
