package app.report.ui;

import android.content.DialogInterface;

/**
 * Deny on the storage-permission rationale of the issue report: only cancels the dialog.
 */
class CancelClickListener implements DialogInterface.OnClickListener {
    CancelClickListener(ReportIssueFragment fragment) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Cancel, not dismiss, so any cancel listener on the dialog also runs.
        dialog.cancel();
    }
}
