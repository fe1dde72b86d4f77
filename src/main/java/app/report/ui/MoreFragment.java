/*
 * Builds the More menu screen: section headers and icon rows whose presence depends on session and
 * research state, with taps routed by position through MoreItemClickListener. onCreate caches the
 * shared database and host activity, onCreateView inflates the layout and finds the list, and
 * onStart recomputes the research flag, wires listeners and refills the list, so the list and the
 * click mapping see the same flag. It also exports the diary database and offers it through a send
 * chooser. On API 23 and up it first asks for write-storage permission and resumes the backup when
 * the result for code 10 reports a grant.
 */
package app.report.ui;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import app.db.DatabaseUpgrader;
import app.model.UserSettings;
import app.diary.ui.DialogAction;
import app.diary.ui.EventCallbacks;
import app.diary.ui.ItemPickListener;
import app.diary.ui.RowAdapter2;
import app.diary.ScreenFragment;

import com.mhs.mysymptoms.R;
import com.teldanex.mysymptoms.MySymptomsActivity;
import com.teldanex.mysymptoms.MySymptomsApplication;
import com.teldanex.mysymptoms.SessionManager;

import com.teldanex.mysymptomsbase.rows.ConstantText;
import com.teldanex.mysymptomsbase.rows.IconTextRow;
import com.teldanex.mysymptomsbase.uihelper.IconResolver;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MoreFragment extends ScreenFragment implements EventCallbacks, AdapterView.OnItemSelectedListener, SeekBar.OnSeekBarChangeListener, ItemPickListener {

    private ListView listView;
    private SQLiteDatabase database;
    private MySymptomsActivity activity;
    /**
     * Whether the Research Studies row is shown. Set in onStart before the list is built, and read
     * directly by MoreItemClickListener to shift the positions of later rows.
     */
    boolean hasResearch;
    private View rootView;

    public MoreFragment() {
        this.hasResearch = false;
    }

    /**
     * Returns true only when no sync is running, the session has a locale longer than five
     * characters and a time zone, and its userAttribs JSON holds a non-empty researchStudies
     * array. A JSON parse failure prints the stack trace and yields false, as does any unmet
     * precondition.
     */
    private boolean hasResearchStudies() {
        UserSettings session = SessionManager.getInstance().getSession();
        boolean sessionReady = session != null && session.locale != null && session.locale.length() > 5 && session.timeZone != null;
        if (!MySymptomsApplication.syncRunning && sessionReady) {
            try {
                JSONObject json = new JSONObject(session.userAttribs);
                return json.has("researchStudies") && json.getJSONArray("researchStudies").length() > 0;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Entry point for the Diary Backup row. On API 23 and up, storage is a runtime grant, so the
     * export starts at once only when the permission is already granted (0); otherwise the
     * permission flow runs. Older versions grant the permission at install, so the export goes
     * ahead directly.
     */
    final void requestBackup() {
        if (Build.VERSION.SDK_INT >= 23) {
            if (androidx.core.content.ContextCompat.checkSelfPermission(this.activity, "android.permission.WRITE_EXTERNAL_STORAGE") == 0) {
                sendBackupFile();
            } else {
                requestStoragePermission();
            }
        } else {
            sendBackupFile();
        }
    }

    /**
     * Exports the database to a file and shares it through a send chooser with a fixed subject and
     * instruction text. The file goes out as a content URI from FileProvider, whose authority, the
     * package name plus ".fileprovider", must match the app's configured provider. A null export
     * shows a generic error toast. If no app can handle the chooser, a no-email-client toast is
     * shown.
     */
    private void sendBackupFile() {
        File backupFile = DatabaseExporter.exportDatabase();
        Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("application/sgld");
        intent.addFlags(1);
        intent.putExtra("android.intent.extra.SUBJECT", "mySymptoms.sgld");
        intent.putExtra("android.intent.extra.TEXT", "Please send yourself a copy of your diary for backup purposes.\n\nWhen required, simply open the email attachment to import your backup into mySymptoms.");
        if (backupFile != null) {
            Uri uri = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".fileprovider", backupFile);
            intent.putExtra("android.intent.extra.STREAM", uri);
            try {
                startActivity(Intent.createChooser(intent, "Send mail..."));
            } catch (ActivityNotFoundException e) {
                Toast.makeText(getActivity(), "There are no email clients installed.", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getActivity(), "Sorry - something went wrong.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Does nothing if the permission is already granted. When the system says a rationale should
     * be shown, a non-cancelable dialog explains it: Allow re-requests through
     * AllowPermissionListener, and Deny goes to CancelListener. Otherwise the request is made
     * directly. Both paths use request code 10, so the outcome arrives in
     * onRequestPermissionsResult.
     */
    private void requestStoragePermission() {
        if (androidx.core.content.ContextCompat.checkSelfPermission(this.activity, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (shouldShowRequestPermissionRationale("android.permission.WRITE_EXTERNAL_STORAGE")) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
                builder.setTitle("File Permission");
                builder.setMessage("To create a backup file mySymptoms requires file permissions.").setCancelable(false).setPositiveButton("Allow", new AllowPermissionListener(this)).setNegativeButton("Deny", new CancelListener(this));
                builder.create().show();
                return;
            }
            requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 10);
        }
    }

    /**
     * Opens an email draft for enhancement ideas, with OS release and build, API level, device,
     * model and an app tag appended. The tag is syncToken, an underscore, then the billing and
     * session flags as digits. For example, billing on and no session started gives the suffix
     * _10.
     */
    final void sendEnhancementSuggestion() {
        String billingFlag = MySymptomsActivity.billingEnabled ? "1" : "0";
        String sessionFlag = MySymptomsApplication.sessionStarted ? "1" : "0";
        sendEmail(new String[]{"enhancements@appvendor.example"}, "mySymptoms Enhancement Suggestion (Android)", "Please provide details of your suggested enhancement below.\n\n\n\n\n\nThank you - your suggestions are greatly appreciated.\n\nOS Version: " + Build.VERSION.RELEASE + Build.VERSION.INCREMENTAL + "\nOS API Level: " + Build.VERSION.SDK_INT + "\nDevice: " + Build.DEVICE + "\nModel: " + Build.MODEL + "\nApp: v" + MySymptomsApplication.syncToken + "_" + billingFlag + sessionFlag);
    }

    /**
     * Builds the rows in a fixed order that MoreItemClickListener decodes by position, so any row
     * added, removed or moved here must be mirrored there. Headers are ConstantText rows and count
     * as positions. Premium Upgrade appears only before a session starts, and Research Studies
     * only when hasResearch is set. Diary Backup appears only for a started session whose
     * dataOptedIn is false.
     */
    private void populateMenu() {
        ArrayList items = new ArrayList<>();
        IconResolver resolver = new IconResolver(this.database);
        items.add(new ConstantText("INFO"));
        if (!MySymptomsApplication.sessionStarted) {
            int upgradeIcon = resolver.iconForName("upgrade");
            items.add(new IconTextRow("-1", upgradeIcon, "Premium Upgrade", null, false, true, -1));
        }
        int quickStartIcon = resolver.iconForName("quick_start");
        items.add(new IconTextRow("-1", quickStartIcon, "Quick Start", null, false, true, -1));
        int faqIcon = resolver.iconForName("faq");
        items.add(new IconTextRow("-1", faqIcon, "Frequently Asked Questions", null, false, true, -1));
        int userGuideIcon = resolver.iconForName("book");
        items.add(new IconTextRow("-1", userGuideIcon, "User Guide", null, false, true, -1));
        int aboutIcon = resolver.iconForName("info");
        items.add(new IconTextRow("-1", aboutIcon, "About, Terms & Privacy", null, false, true, -1));
        int reviewIcon = resolver.iconForName("star");
        items.add(new IconTextRow("-1", reviewIcon, "Review", null, false, true, -1));
        int twitterIcon = resolver.iconForName("twitter");
        items.add(new IconTextRow("-1", twitterIcon, "Follow", null, false, true, -1));
        int facebookIcon = resolver.iconForName("facebook");
        items.add(new IconTextRow("-1", facebookIcon, "Like", null, false, true, -1));
        items.add(new ConstantText("REPORTS"));
        int reportIcon = resolver.iconForName("report");
        items.add(new IconTextRow("-1", reportIcon, "Diary Report", null, false, true, -1));
        items.add(new ConstantText("MANAGE"));
        int reminderIcon = resolver.iconForName("clock");
        items.add(new IconTextRow("-1", reminderIcon, "Reminders", null, false, true, -1));
        int userSettingsIcon = resolver.iconForName("users");
        items.add(new IconTextRow("-1", userSettingsIcon, "User Settings", null, false, true, -1));
        if (this.hasResearch) {
            int researchIcon = resolver.iconForName("research");
            items.add(new IconTextRow("-1", researchIcon, "Research Studies", null, false, true, -1));
        }
        if (MySymptomsApplication.sessionStarted && SessionManager.getInstance().getSession() != null && !SessionManager.getInstance().getSession().dataOptedIn) {
            int backupIcon = resolver.iconForName("backup");
            items.add(new IconTextRow("-1", backupIcon, "Diary Backup", null, false, true, -1));
        }
        items.add(new ConstantText("CONTACT"));
        int warningIcon = resolver.iconForName("warning");
        items.add(new IconTextRow("-1", warningIcon, "Report an Issue", null, false, true, -1));
        int bulbIcon = resolver.iconForName("bulb");
        items.add(new IconTextRow("-1", bulbIcon, "Suggest an Improvement", null, false, true, -1));
        // Spacer footer 15 density-independent pixels high, converted to pixels, e.g. 30 px at
        // density 2.0; the int cast truncates any fraction.
        TextView footer = new TextView(getActivity());
        footer.setHeight((int) (getResources().getDisplayMetrics().density * 15.0f));
        footer.setOnClickListener(null);
        // Added on the first fill only, so a resume does not stack another footer.
        if (this.listView.getFooterViewsCount() == 0) {
            this.listView.addFooterView(footer);
        }
        // Each call sets a fresh adapter, so rows rebuilt in onStart reflect the current session
        // and research state.
        this.listView.setAdapter(new RowAdapter2(getActivity(), this, items, new int[]{4, 4, 2, 1}));
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MySymptomsActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        ((androidx.appcompat.app.AppCompatActivity) getActivity()).getSupportActionBar().setTitle("More");
    }

    @Override
    public void onStart() {
        super.onStart();
        // Must be set before populateMenu so that the list and the click listener agree on whether
        // the research row exists.
        this.hasResearch = hasResearchStudies();
        ((ImageView) this.rootView.findViewById(R.id.infoButton)).setOnClickListener(new UserGuideListener(this));
        this.listView.setOnItemClickListener(new MoreItemClickListener(this));
        populateMenu();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clears the menu, so this screen shows no option items; setHasOptionsMenu in onCreate is
        // what makes this callback run.
        menu.clear();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        this.database = DatabaseUpgrader.database;
        this.activity = (MySymptomsActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.screen_more, container, false);
        trackScreen("MoreFragment");
        this.listView = this.rootView.findViewById(R.id.sl_list);
        return this.rootView;
    }

    @Override
    public void updateField(String field, String value) {
    }

    @Override
    public void triggerAction(DialogAction action) {
    }

    @Override
    public void onValue(Object obj, String field) {
    }

    @Override
    public void selectValue(String value) {
    }

    @Override
    public boolean hasValue(String value) {
        return false;
    }

    /**
     * Builds a send intent with recipients, subject and body and shows a chooser. If no app can
     * handle it, a toast is shown instead of the exception propagating.
     */
    private void sendEmail(String[] recipients, String subject, String body) {
        Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("plain/text");
        intent.putExtra("android.intent.extra.EMAIL", recipients);
        intent.putExtra("android.intent.extra.SUBJECT", subject);
        intent.putExtra("android.intent.extra.TEXT", body);
        try {
            startActivity(Intent.createChooser(intent, "Send mail..."));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getActivity(), "There are no email clients installed.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void selectIndex(int value) {
    }

    @Override
    public boolean isDuplicate(String value) {
        return false;
    }

    @Override
    public void selectBrand(String value) {
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long j) {
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 10) {
            if (grantResults.length <= 0 || grantResults[0] != 0) {
                this.activity.hideKeyboardAndPop();
            } else {
                sendBackupFile();
            }
        }
    }
}
