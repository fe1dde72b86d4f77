/*
 * Shows the stored range on two date buttons, which are disabled while the whole-diary box is
 * checked. Each picked date is set to midnight, keeps the range in order and is saved at once.
 * Send asks for the storage permission where needed, then passes ReportEmailTask the chosen format
 * code and the range in milliseconds, or -1 for both ends when the whole diary is wanted.
 */
package app.report.ui;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.RadioGroup;

import androidx.core.content.ContextCompat;

import app.db.DatabaseUpgrader;
import app.db.dao.ExportConfigDao;
import app.diary.ScreenFragment;
import app.model.Timespan;

import com.mhs.mysymptoms.R;
import com.teldanex.mysymptoms.MySymptomsActivity;
import com.teldanex.mysymptoms.MySymptomsApplication;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * The diary report: the whole diary or a range of days, as a PDF report, a web (HTML) report or
 * CSV data, e-mailed by ReportEmailTask. The range is kept per user in the export config
 * (getOrCreateToday): the first and the last day, both at midnight.
 */
public class ExportDiaryFragment extends ScreenFragment implements View.OnClickListener,
        DatePickerDialog.OnDateSetListener, CompoundButton.OnCheckedChangeListener {

    private View rootView;
    private Timespan range;
    /**
     * Starts true for every new instance; both the date buttons and createReport read it.
     */
    private boolean wholeDiary = true;
    /**
     * Records which button opened the date picker, because onDateSet serves both and must know
     * which end to change.
     */
    private boolean pickingFrom;
    private Button fromButton;
    private Button toButton;
    private RadioGroup formatGroup;

    private void showRange() {
        SimpleDateFormat df = new SimpleDateFormat("EE dd MMM yyyy");
        this.fromButton.setText("From: " + df.format(this.range.fromDate));
        this.toButton.setText("To: " + df.format(this.range.toDate));
        this.fromButton.setEnabled(!this.wholeDiary);
        this.toButton.setEnabled(!this.wholeDiary);
    }

    /**
     * 2 is the PDF report, 1 the web report and 0 the CSV data, as ReportEmailTask reads them.
     */
    private int selectedFormat() {
        int checked = this.formatGroup.getCheckedRadioButtonId();
        if (checked == R.id.export_pdf) {
            return 2;
        } else if (checked == R.id.export_web) {
            return 1;
        }
        // Anything other than the PDF or web button, including no checked button (-1), gives 0,
        // the CSV data.
        return 0;
    }

    private void createReport() {
        long from = -1;
        long to = -1;
        if (!this.wholeDiary) {
            from = this.range.fromDate;
            // The last day counts in full: up to the millisecond before the next midnight.
            Calendar end = GregorianCalendar.getInstance();
            end.setTimeInMillis(this.range.toDate);
            end.add(Calendar.DAY_OF_MONTH, 1);
            // Example: a toDate at midnight on 5 March becomes midnight on 6 March less 1 ms,
            // which is 23:59:59.999 on 5 March. Adding to DAY_OF_MONTH rolls over month ends, so
            // 31 January first becomes 1 February.
            to = end.getTimeInMillis() - 1;
        }
        new ReportEmailTask(getActivity(), DatabaseUpgrader.database, from, to, selectedFormat()).execute(new String[0]);
    }

    /**
     * The report is written to external storage, so from API 23 the permission is asked for
     * first; request code 10 is matched in onRequestPermissionsResult.
     */
    private void checkPermissionAndCreateReport() {
        // Below API 23 the permission is granted at install, so the report is made at once.
        if (Build.VERSION.SDK_INT >= 23
                && ContextCompat.checkSelfPermission(getActivity(), "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 10);
        } else {
            createReport();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 10) {
            // An empty grantResults, as when the request is interrupted, counts as refused and
            // shows the dialog.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                createReport();
            } else {
                new AlertDialog.Builder(getActivity()).setTitle("File Permission")
                        .setMessage("To create a report mySymptoms requires file permissions.")
                        .setPositiveButton("Close", null).show();
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.export_send) {
            checkPermissionAndCreateReport();
        } else if (v.getId() == R.id.export_from || v.getId() == R.id.export_to) {
            this.pickingFrom = v.getId() == R.id.export_from;
            // The picker opens on the end being changed; Calendar.MONTH is 0-based, which is what
            // DatePickerDialog expects.
            Calendar day = GregorianCalendar.getInstance();
            day.setTimeInMillis(this.pickingFrom ? this.range.fromDate : this.range.toDate);
            new DatePickerDialog(getActivity(), this, day.get(Calendar.YEAR), day.get(Calendar.MONTH),
                    day.get(Calendar.DAY_OF_MONTH)).show();
        }
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        Calendar day = GregorianCalendar.getInstance();
        // clear() zeroes the time fields, so picked is local midnight of the chosen day, the same
        // form as the stored range.
        day.clear();
        day.set(year, month, dayOfMonth);
        long picked = day.getTimeInMillis();
        // A first day after the last day (or the reverse) moves the other end with it.
        if (this.pickingFrom) {
            // Example: with a range of 10 to 12 March, picking 15 March as the first day sets both
            // ends to 15 March.
            this.range.fromDate = picked;
            if (this.range.toDate < picked) {
                this.range.toDate = picked;
            }
        } else {
            this.range.toDate = picked;
            if (this.range.fromDate > picked) {
                this.range.fromDate = picked;
            }
        }
        // Each pick is saved at once, so the range is kept even if the screen is left without
        // sending.
        new ExportConfigDao(DatabaseUpgrader.database).updateExportConfigWithTransaction(this.range);
        showRange();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only the enabled state of the date buttons changes; the stored range stays for when the
        // box is unchecked again.
        this.wholeDiary = isChecked;
        showRange();
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MySymptomsActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((MySymptomsActivity) getActivity()).getSupportActionBar().setTitle("Diary Report");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu to be called, which is where the menu is cleared.
        setHasOptionsMenu(true);
        // The range is loaded once per instance, before onCreateView shows it.
        this.range = MySymptomsApplication.getInstance().getOrCreateToday();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Removes any items already placed in the menu, so this screen shows none.
        menu.clear();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.screen_export_diary, container, false);
        trackScreen("ExportDiaryFragment");

        CheckBox wholeDiaryBox = (CheckBox) this.rootView.findViewById(R.id.export_all);
        // The box is set before its listener is attached, so this first setting does not call
        // onCheckedChanged.
        wholeDiaryBox.setChecked(this.wholeDiary);
        wholeDiaryBox.setOnCheckedChangeListener(this);
        this.fromButton = (Button) this.rootView.findViewById(R.id.export_from);
        this.toButton = (Button) this.rootView.findViewById(R.id.export_to);
        this.formatGroup = (RadioGroup) this.rootView.findViewById(R.id.export_format);
        this.fromButton.setOnClickListener(this);
        this.toButton.setOnClickListener(this);
        ((Button) this.rootView.findViewById(R.id.export_send)).setOnClickListener(this);
        showRange();

        return this.rootView;
    }
}
