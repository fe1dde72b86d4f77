package app.report.ui;

import android.view.View;
import android.widget.AdapterView;

/**
 * Rows of the issue report screen: position 0 e-mails the issue as text only, position 1 with the
 * diary database attached.
 */
class ExportOptionClickListener implements AdapterView.OnItemClickListener {
    final ReportIssueFragment fragment;

    ExportOptionClickListener(ReportIssueFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Any position other than 0 or 1 is ignored. Attaching the database goes through the
        // permission check before sending.
        if (position == 0) {
            fragment.sendReport();
        } else if (position == 1) {
            fragment.checkPermissionAndSendReport();
        }
    }
}
