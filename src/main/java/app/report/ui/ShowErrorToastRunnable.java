/*
 * Shows a short generic error toast with the report task's context; ReportEmailTask posts it to
 * the UI thread.
 */
package app.report.ui;

import android.widget.Toast;

class ShowErrorToastRunnable implements Runnable {
    final ReportEmailTask task;

    ShowErrorToastRunnable(ReportEmailTask reportemailtask) {
        task = reportemailtask;
    }

    @Override
    public void run() {
        Toast.makeText(task.context, "Sorry - something went wrong.", Toast.LENGTH_SHORT).show();
    }
}
