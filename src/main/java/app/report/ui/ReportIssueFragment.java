/*
 * Screen for sending an issue report by email, either as text with device details or with the file
 * from DatabaseExporter.exportDatabase attached. populateList fills the list with two rows, and
 * row clicks go to ExportOptionClickListener. The attachment path needs write-storage permission
 * first: checkPermissionAndSendReport checks it, requestStoragePermission asks for it, optionally
 * behind a rationale dialog, and onRequestPermissionsResult continues on request code 10. Both
 * paths build the same body of OS, device and app flag details and hand it to the system chooser.
 * Most interface callbacks here have empty bodies or return false.
 */
package app.report.ui;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import app.diary.ui.DialogAction;
import app.diary.ui.EventCallbacks;
import app.diary.ui.ItemPickListener;
import app.diary.ui.RowAdapter2;

import app.net.AccountCallback;

import com.mhs.mysymptoms.R;
import com.teldanex.mysymptoms.MySymptomsActivity;
import com.teldanex.mysymptoms.MySymptomsApplication;
import com.teldanex.mysymptomsbase.rows.NamedToggle;

import java.io.File;
import java.util.ArrayList;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportIssueFragment extends androidx.fragment.app.Fragment implements EventCallbacks, ItemPickListener, SeekBar.OnSeekBarChangeListener, AdapterView.OnItemSelectedListener, DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener, AccountCallback {
    private View rootView;
    private ListView listView;
    /**
     * Rows for the list; rebuilt on each onStart.
     */
    private ArrayList reportItems;
    /**
     * Host activity cached in onCreate; the permission code and onRequestPermissionsResult use it.
     */
    private MySymptomsActivity activity;

    @Override
    public void onResume() {
        super.onResume();
        ((MySymptomsActivity)this.getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((androidx.appcompat.app.AppCompatActivity)this.getActivity()).getSupportActionBar().setTitle("Report An Issue");
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so the two rows and a new adapter are recreated each time the
        // screen becomes visible.
        this.populateList();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clears the host's items so this screen shows no menu actions.
        menu.clear();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Required for onCreateOptionsMenu to be called, where the inherited menu is cleared.
        this.setHasOptionsMenu(true);
        // getActivity is non-null here because onCreate runs after the fragment is attached.
        this.activity = (MySymptomsActivity)this.getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.screen_report_issue, container, false);
        this.listView = (ListView)this.rootView.findViewById(R.id.sc_list);
        // Row clicks are routed to ExportOptionClickListener, which is given this fragment.
        this.listView.setOnItemClickListener(new ExportOptionClickListener(this));
        return this.rootView;
    }

    @Override
    public void onItemSelected(AdapterView parent, View v, int position, long id) {
    }

    @Override
    public void onNothingSelected(AdapterView parent) {
    }

    @Override
    public void selectIndex(int row) {
    }

    @Override
    public void updateField(String message, String value) {
    }

    @Override
    public void selectValue(String value) {
    }

    @Override
    public void selectBrand(String brand) {
    }

    @Override
    public boolean hasValue(String value) {
        return false;
    }

    @Override
    public boolean isDuplicate(String value) {
        return false;
    }

    @Override
    public void onValue(Object value, String remoteMethod) {

    }

    @Override
    public void triggerAction(DialogAction action) {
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
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {

    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

    }

    @Override
    public void onResponse(Object value) {
        JSONObject json = (JSONObject)value;
        // -1 marks an unknown status and is kept when the response is null.
        int statusCode = -1;

        if (json != null) {
            try {
                // getInt throws when the key is missing or not numeric, which the catch maps back
                // to -1, so only an explicit 200 is logged.
                statusCode = json.getInt("http_statusCode");
            } catch (JSONException e) {
                statusCode = -1;
            }
        }

        if (statusCode == 200) {
            Log.i("ReportIssueFragment", "Yay!");
        }
    }

    void populateList() {
        this.reportItems = new ArrayList();

        // Position 0 holds the plain issue row and position 1 the database row, in insertion
        // order.
        NamedToggle toggle = new NamedToggle("Email issue", "", false);
        this.reportItems.add(toggle);

        NamedToggle toggle1 = new NamedToggle("Email issue inc. database", "", false);
        this.reportItems.add(toggle1);

        int[] colourizeFields = {2};
        RowAdapter2 adapter = new RowAdapter2(this.getActivity(), this, this.reportItems, colourizeFields);
        listView.setAdapter(adapter);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissionArray, int[] grantResults) {
        switch (requestCode) {
            // 10 is the code requestStoragePermission passes to requestPermissions.
            case 10:
                // An empty grantResults array, which the platform delivers when the request is
                // interrupted, is treated like a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    sendReportWithAttachment();
                } else {
                    // On denial nothing is sent and the activity's hideKeyboardAndPop runs.
                    this.activity.hideKeyboardAndPop();
                }
                break;
        }
    }

    /**
     * Plain send with no attachment; used by the text-only report path.
     */
    private void sendEmail(String[] to, String subject, String text) {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("plain/text");
        sendIntent.putExtra(Intent.EXTRA_EMAIL, to);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);

        // With no app able to receive the send, startActivity throws ActivityNotFoundException,
        // shown here as a short toast.
        try {
            this.startActivity(Intent.createChooser(sendIntent, "Send mail..."));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this.getActivity(), "There are no email clients installed.", Toast.LENGTH_SHORT).show();
        }
    }

    private void sendTextOnlyReport() {
        this.sendReportTextEmail();
    }

    /**
     * Both branches end in sendReportTextEmail, since sendTextOnlyReport only forwards to it;
     * showBilling changes the route, not the result.
     */
    final void sendReport() {
        if (MySymptomsActivity.showBilling) {
            this.sendTextOnlyReport();
        } else {
            this.sendReportTextEmail();
        }
    }

    final void checkPermissionAndSendReport() {
        // Runtime permission checks apply from API 23; on older releases the install-time grant is
        // assumed and the attachment is sent straight away.
        if (Build.VERSION.SDK_INT >= 23) {
            // permission check
            if (androidx.core.content.ContextCompat.checkSelfPermission(this.activity, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
                // Permission already granted, so the attachment is built without asking.
                this.sendReportWithAttachment();
            } else {
                this.requestStoragePermission();
            }
        } else {
            this.sendReportWithAttachment();
        }
    }

    private void requestStoragePermission() {
        // Re-checks so a caller that already holds the permission gets no prompt.
        if (androidx.core.content.ContextCompat.checkSelfPermission(this.activity, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // True once the user has denied the request before without blocking further prompts;
            // then a dialog explains the need before asking.
            if (this.shouldShowRequestPermissionRationale("android.permission.WRITE_EXTERNAL_STORAGE")) {
                AlertDialog.Builder alert = new AlertDialog.Builder(this.activity);
                alert.setTitle("File Permission");
                // Not cancelable, so the user must pick Allow or Deny;
                // ExportPermissionRequestListener and CancelClickListener handle each.
                alert.setMessage("To include your database file mySymptoms requires file permissions.")
                        .setCancelable(false)
                        .setPositiveButton("Allow", new ExportPermissionRequestListener(this))
                        .setNegativeButton("Deny", new CancelClickListener(this));

                AlertDialog alert11 = alert.create();
                alert11.show();
            } else {
                // The result arrives in onRequestPermissionsResult under the same code 10.
                this.requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 10);
            }
        }
    }

    private void sendReportWithAttachment() {
        // Each flag becomes one character of the app line, e.g. billing on and tabs off give the
        // suffix _10.
        String mShowBillingFlag = "0";
        String mShowTabsFlag = "0";
        if (MySymptomsActivity.showBilling) {
            mShowBillingFlag = "1";
        }
        if (MySymptomsApplication.showTabs) {
            mShowTabsFlag = "1";
        }
        File attachment = DatabaseExporter.exportDatabase();

        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("application/sgld");

        // The URI is only built when the export produced a file; a null result falls through to
        // the fallback toast below.
        Uri contentUri = attachment == null ? null : FileProvider.getUriForFile(this.getActivity(),
                this.getActivity().getPackageName() + ".fileprovider",
                attachment);

        // Grants the chosen mail app read access to the content URI.
        emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"issues@support.example"});
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "mySymptoms Issue Report (Android)");
        // Release and incremental build strings are joined with no separator; API level, device
        // and model follow one per line.
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                "We're very sorry that you're experiencing an issue with the App.\n\n" +
                        "Please enter details of the issue below and we'll get back to you as soon as possible. " +
                        "Thank you.\n\n" +
                        "OS Version: " + Build.VERSION.RELEASE + Build.VERSION.INCREMENTAL + "\n" +
                        "OS API Level: " + Build.VERSION.SDK_INT + "\n" +
                        "Device: " + Build.DEVICE + "\n" +
                        "Model: " + Build.MODEL + "\n" +
                        "App: v" + MySymptomsApplication.appVersion + "_" + mShowBillingFlag + mShowTabsFlag + "\n" +
                        "App database attached" + "\n\nPlease enter your issue below. Thank you.\n\n");

        if (attachment != null) {
            emailIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
            try {
                this.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(this.getActivity(), "There are no email clients installed.", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this.getActivity(), "Sorry - something went wrong.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds the same device details as sendReportWithAttachment, but with the default time zone's
     * short name in place of the database line, and no attachment.
     */
    private void sendReportTextEmail() {
        String mShowBillingFlag = "0";
        String mShowTabsFlag = "0";
        if (MySymptomsActivity.showBilling) {
            mShowBillingFlag = "1";
        }
        if (MySymptomsApplication.showTabs) {
            mShowTabsFlag = "1";
        }
        sendEmail(new String[]{"issues@support.example"},
                "mySymptoms Issue Report (Android)",
                "We're very sorry that you're experiencing an issue with the App.\n\n" +
                        "Please enter details of the issue below and we'll get back to you as soon as possible. " +
                        "Thank you.\n\n" +
                        "OS Version: " + Build.VERSION.RELEASE + Build.VERSION.INCREMENTAL + "\n" +
                        "OS API Level: " + Build.VERSION.SDK_INT + "\n" +
                        "Device: " + Build.DEVICE + "\n" +
                        "Model: " + Build.MODEL + "\n" +
                        "App: v" + MySymptomsApplication.appVersion + "_" + mShowBillingFlag + mShowTabsFlag + "\n" +
                        "Timezone: " + TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT) + "\n\n" +
                        "Please enter your issue below. Thank you.\n\n");
    }

}
