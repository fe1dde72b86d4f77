/*
 * Exports the diary for a time range on a worker thread and offers the file as an email attachment
 * through the system chooser. onPreExecute shows a progress dialog, doInBackground runs
 * generateReport, and onPostExecute dismisses the dialog via hideProgress. generateReport picks an
 * exporter by format, wraps its file in a FileProvider URI and starts the chooser; failures become
 * toasts posted to the UI thread, since the export runs off it.
 */
package app.report.ui;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;

import androidx.core.content.FileProvider;

import app.export.DataExporter;
import app.export.DiaryExporter;
import app.export.Exporter;
import app.export.PdfReportGenerator;

import com.crashlytics.android.Crashlytics;
import com.teldanex.mysymptoms.SessionManager;

import java.io.File;

public class ReportEmailTask extends AsyncTask {
    Context context;
    private SQLiteDatabase database;
    /**
     * Start and end of the exported range, passed unchanged to the exporter.
     */
    private long fromTime;
    private ProgressDialog progressDialog;
    private long toTime;
    /**
     * 2 selects PDF, 1 HTML, and any other value CSV.
     */
    private int format;

    /**
     * context must be an androidx.fragment.app.FragmentActivity activity, because the background code casts it to
     * post toasts onto the UI thread.
     */
    public ReportEmailTask(Context context, SQLiteDatabase database, long fromTime, long toTime, int format) {
        this.context = context;
        this.fromTime = fromTime;
        this.toTime = toTime;
        this.database = database;
        this.format = format;
    }

    @Override
    protected Object doInBackground(Object[] objArray) {
        // The params array is not read by generateReport; only the fields set in the constructor
        // drive the export.
        return this.generateReport((String[]) objArray);
    }

    @Override
    protected void onPostExecute(Object obj) {
        this.hideProgress((Boolean) obj);
    }

    @Override
    protected void onPreExecute() {
        // Runs on the UI thread before doInBackground, so the dialog exists by the time
        // hideProgress dismisses it.
        this.progressDialog = new ProgressDialog(this.context);
        this.progressDialog.setMessage("Creating Report");
        this.progressDialog.show();
    }

    protected Boolean generateReport(String... params) {
        // Without mounted external storage nothing is exported; only a toast is posted.
        if (!Environment.getExternalStorageState().equals("mounted")) {
            ((androidx.fragment.app.FragmentActivity) context).runOnUiThread(new NoSdCardToast(this));
        } else {
            try {
                Exporter pdfGenerator;
                String fileName;
                // The file name fixes the extension and is also used as the email subject.
                if (format == 2) {
                    pdfGenerator = new PdfReportGenerator(database, context);
                    fileName = "mySymptomsDiary.pdf";
                } else if (format == 1) {
                    pdfGenerator = new DiaryExporter(database, context);
                    fileName = "mySymptomsDiary.html";
                } else {
                    pdfGenerator = new DataExporter(database, context.getApplicationContext());
                    fileName = "mySymptomsDiary.csv";
                }
                File attachment = pdfGenerator.export(fileName, fromTime, toTime);
                Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                emailIntent.setType("plain/text");
                // The authority is the package name plus .fileprovider, which must match a
                // provider declared for the app.
                Uri contentUri = FileProvider.getUriForFile(context.getApplicationContext(),
                        context.getApplicationContext().getPackageName() + ".fileprovider",
                        attachment);
                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, "");
                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, fileName);
                // Lets the receiving mail app read the content URI without its own storage
                // permission.
                emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                if (format == 2) {
                    emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Attached is a PDF report of your mySymptoms diary.");
                } else if (format == 1) {
                    emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Attached is a web report of your mySymptoms diary.");
                } else {
                    emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Attached is a CSV export of your mySymptoms diary.");
                }

                if (attachment != null) {
                    emailIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
                    try {
                        // ActivityNotFoundException here means no app can handle the send; it is
                        // turned into a toast.
                        this.context.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
                    } catch (ActivityNotFoundException ex) {
                        ((androidx.fragment.app.FragmentActivity) context).runOnUiThread(new NoEmailClientToast(this));
                    }
                } else {
                    ((androidx.fragment.app.FragmentActivity) context).runOnUiThread(new ShowErrorToastRunnable(this));
                }
            } catch (Exception e) {
                // Only PDF failures are reported and shown to the user; other formats fail with
                // just a printed stack trace.
                if (format == 2) {
                    Crashlytics.b(SessionManager.createSessionStore().id);
                    Crashlytics.a("PDF generation exception");
                    Crashlytics.logException(e);
                    ((androidx.fragment.app.FragmentActivity) context).runOnUiThread(new ShowPdfErrorToastRunnable(this));
                }

                e.printStackTrace();
            }
        }

        return null;
    }

    protected void hideProgress(Boolean result) {
        // The result is ignored; the check avoids dismissing a dialog that is already gone.
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
