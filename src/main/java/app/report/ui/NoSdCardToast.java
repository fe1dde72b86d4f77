package app.report.ui;

import android.widget.Toast;

/**
 * Posted to the UI thread by the report task when the external storage the report is written to
 * is not mounted.
 */
class NoSdCardToast implements Runnable {
    final ReportEmailTask task;

    NoSdCardToast(ReportEmailTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        // LENGTH_LONG keeps this message up longer than the short no-client toast.
        Toast.makeText(task.context, "Sorry - no storage is available to create the report.", Toast.LENGTH_LONG).show();
    }
}
