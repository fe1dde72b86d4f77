package app.reaction.load;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import app.db.DatabaseUpgrader;
import app.db.dao.AnalysisConfigDao;
import app.diary.ScreenFragment;
import app.model.AnalysisFilter;

import com.mhs.mysymptoms.R;
import com.teldanex.mysymptoms.MySymptomsActivity;
import com.teldanex.mysymptoms.SessionManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Chooses the period the analysis covers, kept in the user's global analysis settings (symptom
 * -1): all dates, the last 6 or 3 months, or a custom range whose start and end dates the last two
 * rows pick. Each change is saved at once.
 */
public class DateRangeConfigFragment extends ScreenFragment implements DatePickerDialog.OnDateSetListener {
	/** The preset names by periodPreset, as DateRangeHelper reads them. */
	private static final String[] PRESETS = {"All dates", "Last 6 months", "Last 3 months", "Custom range"};
	/** The global analysis settings being edited. */
	AnalysisFilter dateRange;
	/** Whether the date picker open sets the start (true) or the end (false) of the range. */
	boolean pickingStart;
	private AnalysisConfigDao store;
	private ListView listView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// -1 picks the global settings rather than those of one symptom; getOrCreate makes that
		// row the first time.
		store = new AnalysisConfigDao(DatabaseUpgrader.database, SessionManager.createSessionStore());
		// Needs a session; if getSession() returns null this throws NullPointerException.
		long userId = SessionManager.getInstance().getSession().id;
		dateRange = store.getOrCreate(-1L, userId);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.screen_daterange, container, false);
		trackScreen("DateRangeConfigFragment");
		listView = (ListView) rootView.findViewById(R.id.dr_list);
		listView.setOnItemClickListener(new FilterOptionClickListener(this));
		ImageView info = (ImageView) rootView.findViewById(R.id.dr_info_button);
		info.setOnClickListener(new UserGuideButtonListener(this));
		refreshRows();
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		((MySymptomsActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Date Range");
	}

	/**
	 * Saves the settings as they stand.
	 */
	void persistRange() {
		store.saveWithTransaction(dateRange, true);
	}

	/**
	 * Shows the rows again from the settings: the presets, the chosen one ticked, then the custom
	 * start and end dates.
	 */
	void refreshRows() {
		// No list before onCreateView, which calls this again once the list exists.
		if (listView == null) {
			return;
		}
		// Formats in the default locale: short weekday, two-digit day, short month name,
		// four-digit year.
		SimpleDateFormat format = new SimpleDateFormat("EE dd MMM yyyy");
		ArrayList<String> rows = new ArrayList<String>();
		for (int i = 0; i < PRESETS.length; i++) {
			// The tick follows periodPreset as an index into PRESETS, so the two must keep the
			// same order; a value outside 0 to 3 ticks no row.
			rows.add((dateRange.periodPreset == i ? "\u2713 " : "") + PRESETS[i]);
		}
		// Shown for every preset, so with All dates the list still shows the stored custom dates.
		rows.add("Start date: " + format.format(new Date(dateRange.startAnalysisDate)));
		rows.add("End date: " + format.format(new Date(dateRange.endAnalysisDate)));
		// The rows are rebuilt in full each time: the presets at positions 0 to 3, the start at 4
		// and the end at 5.
		listView.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.row_daterange, R.id.dr_text, rows));
	}

	/**
	 * Sets the picked date on the start or the end of the range, keeping the time of day, and
	 * makes the custom range the chosen period.
	 */
	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		Calendar cal = Calendar.getInstance();
		// Starts from the stored value, so the time of day of that end of the range is kept.
		cal.setTimeInMillis(pickingStart ? dateRange.startAnalysisDate : dateRange.endAnalysisDate);
		cal.set(Calendar.YEAR, year);
		// Both DatePicker and Calendar count months from 0, so the month is passed on unchanged.
		cal.set(Calendar.MONTH, monthOfYear);
		cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
		if (pickingStart) {
			dateRange.startAnalysisDate = cal.getTimeInMillis();
		} else {
			// The start is not compared with the end, so a start later than the end is stored as
			// picked.
			dateRange.endAnalysisDate = cal.getTimeInMillis();
		}
		// 3 is the index of "Custom range" in PRESETS.
		dateRange.periodPreset = 3;
		// Saved before redrawing, so the list shows the stored values.
		persistRange();
		refreshRows();
	}
}
