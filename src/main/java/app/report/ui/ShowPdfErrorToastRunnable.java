/*
 * Shows a long toast suggesting the web report after a PDF export fails; ReportEmailTask posts it
 * on the UI thread.
 */
package app.report.ui;

import android.widget.Toast;

class ShowPdfErrorToastRunnable implements Runnable {
    final ReportEmailTask task;

    ShowPdfErrorToastRunnable(ReportEmailTask reportemailtask) {
        task = reportemailtask;
    }

    @Override
    public void run() {
        Toast.makeText(task.context, "Sorry - there was a problem with your device creating a PDF report.\n\nPlease try the web report instead.", Toast.LENGTH_LONG).show();
    }
}
