/*
 * Restores the diary from the URI in the launching intent. On every resume it shows a confirmation
 * dialog, and the Yes and No buttons hand control to listener objects built with this activity.
 * showFinalWarning shows a further irreversible-step dialog. restoreFromIntent performs the
 * restore, reopens the database on the application object and moves on to the splash screen.
 */
package com.teldanex.mysymptoms;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import app.db.DatabaseUpgrader;

import com.mhs.mysymptoms.R;

import java.io.IOException;

public class RestoreActivity extends Activity {
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.screen_splash);
        ((TextView) findViewById(R.id.textView1)).setText("Restoring Diary...");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Which dialog appears depends on syncRunning: when it is false, the message also warns
        // about re-syncing through a cloud account; when it is true, the shorter warning is used
        // with a different pair of listeners.
        if (!MySymptomsApplication.syncRunning) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("DIARY RESTORE - WARNING!");
            // Not cancelable, so back or an outside tap cannot dismiss the dialog; one of the two
            // buttons must be chosen.
            builder.setMessage("All existing diary entries will be replaced.\n\nIf you have a cloud account with sync on, this may result in re-sync'ing much of your diary.\n\nAre you sure you wish to restore this diary?").setCancelable(false).setPositiveButton("Yes", new RestoreOkListener(this)).setNegativeButton("No", new RestoreDismissRetryListener(this));
            builder.create().show();
            return;
        }
        AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
        builder2.setTitle("DIARY RESTORE - WARNING!");
        // Same not-cancelable setup, but the Yes and No buttons use different listener classes
        // than the first dialog.
        builder2.setMessage("All existing diary entries will be replaced.\n\nAre you sure you wish to restore this diary?").setCancelable(false).setPositiveButton("Yes", new RestoreRetryClickListener(this)).setNegativeButton("No", new RestoreDismissListener(this));
        builder2.create().show();
    }

    /**
     * Second, also not-cancelable confirmation, with its own Yes and No listeners.
     */
    final void showFinalWarning() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("WARNING!");
        builder.setMessage("This operation is irreversible.\n\nAre you sure?").setCancelable(false).setPositiveButton("Yes", new RestoreResetListener(this)).setNegativeButton("No", new RestoreCancelListener(this));
        builder.create().show();
    }

    final void restoreFromIntent() {
        Uri data = getIntent().getData();
        if (data != null) {
            // The data is cleared before restoring, so a repeated call on the same intent finds
            // null and does not restore the same file again.
            getIntent().setData(null);
            try {
                restoreFromUri(data);
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(this, "Sorry - diary restore failed. Please report this issue.", Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
        }
        // Also reached when the intent had no data, so in that case the success toast shows
        // without any restore having run.
        Toast.makeText(this, "Diary restore successful.", Toast.LENGTH_SHORT).show();
        goToSplash(true);
    }

    private void restoreFromUri(Uri uri) throws IOException {
        // The restore runs through the current database's helper; only after it returns is a new
        // DatabaseUpgrader built and opened over the result and stored on the application.
        MySymptomsApplication.getInstance().database.helper.restoreDatabase(uri, this, getPackageName());
        MySymptomsApplication.getInstance().database = new DatabaseUpgrader(MySymptomsApplication.getInstance());
        MySymptomsApplication.getInstance().database.open();
    }

    private void goToSplash(boolean restored) {
        // Finishing removes the restore screen, so back from the splash screen does not reopen it.
        startActivity(new Intent(this, SplashActivity.class));
        finish();
    }
}
