package app.report.ui;

import android.database.Cursor;
import android.os.Environment;

import app.db.DatabaseHelper;
import app.db.DatabaseUpgrader;

import com.teldanex.mysymptoms.MySymptomsApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies the diary database to a backup file (mySymptoms.sgld) beside the other exports, for
 * sending by e-mail; opening that file restores it (RestoreActivity).
 */
class DatabaseExporter {

    /**
     * Returns the backup file, or null when the database could not be copied.
     */
    static File exportDatabase() {
        // The live database file under the app's own database directory.
        File database = MySymptomsApplication.getInstance().getDatabasePath(DatabaseHelper.DATABASE_NAME);
        File outDir = new File(Environment.getExternalStorageDirectory().toString() + "/mhs/temp");
        // Its result is not checked; if the folder is missing, opening the output throws and null
        // is returned.
        outDir.mkdirs();
        // The same name every time, so each export overwrites the last.
        File backupFile = new File(outDir, "mySymptoms.sgld");
        try {
            // Writes any pages still held in a write-ahead log into the database file first.
            if (DatabaseUpgrader.database != null && DatabaseUpgrader.database.isOpen()) {
                Cursor cursor = DatabaseUpgrader.database.rawQuery("PRAGMA wal_checkpoint(FULL)", null);
                cursor.moveToFirst();
                cursor.close();
            }
            InputStream in = new FileInputStream(database);
            OutputStream out = new FileOutputStream(backupFile);
            byte[] buffer = new byte[8192];
            int length;
            // read returns -1 at the end of the file, which ends the copy.
            while ((length = in.read(buffer)) > 0) {
                out.write(buffer, 0, length);
            }
            out.flush();
            out.close();
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return backupFile;
    }
}
