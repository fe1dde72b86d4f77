/*
 * Opens the app database off the main thread and then reports success to a listener on the main
 * thread. doInBackground delegates to runInBackground, which builds a DatabaseUpgrader, stores it
 * in the application singleton's database field and opens it. onPostExecute delegates to
 * deliverResult, which passes true to the listener.
 */
package app.account;

import android.os.AsyncTask;

import app.db.DatabaseUpgrader;
import app.reaction.load.BooleanListener;

import com.teldanex.mysymptoms.MySymptomsApplication;

public class DataLoadTask extends AsyncTask<Void, Void, Void> {
    private BooleanListener listener;

    public DataLoadTask(BooleanListener listener) {
        this.listener = listener;
    }

    protected Void runInBackground(Void... unused) {
        initSession();
        return null;
    }

    @Override
    protected Void doInBackground(Void... params) {
        return runInBackground(params);
    }

    @Override
    protected void onPostExecute(Void result) {
        deliverResult(result);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    private void initSession() {
        // The new upgrader replaces whatever the shared database field held before. Other code
        // reading that field sees the new object from this point on.
        MySymptomsApplication.getInstance().database = new DatabaseUpgrader(MySymptomsApplication.getInstance());
        MySymptomsApplication.getInstance().database.open();
    }

    protected void deliverResult(Void result) {
        super.onPostExecute(result);
        this.listener.onValueChanged(true);
    }
}
