package app.report.ui;

import android.widget.Toast;

/**
 * Posted to the UI thread by the report task when no app can send the e-mail.
 */
class NoEmailClientToast implements Runnable {
    final ReportEmailTask task;

    NoEmailClientToast(ReportEmailTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        // A toast has to be shown on the UI thread, which is why this is a Runnable.
        Toast.makeText(task.context, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
    }
}
