/*
 * Close handler for the study-joined dialog; cancels that dialog and ignores the fragment passed
 * in.
 */
package app.report.ui;

import android.content.DialogInterface;

class JoinCloseListener implements android.content.DialogInterface.OnClickListener {
    JoinCloseListener(ResearchStudiesFragment researchstudiesfragment) {
        super();
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        dialog.cancel();
    }
}
