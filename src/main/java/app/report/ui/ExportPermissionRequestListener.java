package app.report.ui;

import android.content.DialogInterface;

/**
 * Allow on the storage-permission rationale of the issue report: asks for the permission.
 */
class ExportPermissionRequestListener implements DialogInterface.OnClickListener {
    final ReportIssueFragment fragment;

    ExportPermissionRequestListener(ReportIssueFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * The button is not checked, so this listener fits only the Allow button. The result goes to
     * the fragment, not to this listener.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Request code 10 is the one ReportIssueFragment's permission result handler checks.
        fragment.requestPermissions(new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, 10);
    }
}
