/*
 * Screen listing the dated occurrences of one symptom and one item. Radio buttons switch between
 * suspect events (LoadOccurrencesTask) and all events (ReactionLoadTask). newInstance sets the
 * symptom, item, database and the range settings store that the load task reads. onCreateView sets
 * up the date helper, the list and the radio group, then starts the suspect load. Each load shows
 * the progress bar, fills occurrences in the background and then passes it to the adapter.
 * groupByDay turns a sorted record list into one with a date header before each new day.
 */
package app.reaction.load;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;

import app.diary.analysis.DateRangeHelper;
import app.diary.analysis.DiaryAnalysisTask;
import app.db.DatabaseUpgrader;
import app.db.dao.AnalysisConfigDao;
import app.db.dao.IngestedStore;
import app.model.DatedRecord;
import app.model.IngestedEntry;
import app.model.IngestedItem;
import app.model.IngestedRef;
import app.diary.ui.OccurrenceAdapter;
import app.diary.ScreenFragment;

import com.mhs.mysymptoms.R;
import com.teldanex.mysymptoms.MySymptomsActivity;
import com.teldanex.mysymptoms.SessionManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

// Lists the occurrences of a symptom, grouped by day
public class OccurrencesFragment extends ScreenFragment implements BooleanListener {
	/**
	 * Created once in refreshList; later loads replace its items rather than building a new
	 * adapter.
	 */
	OccurrenceAdapter adapter;
	private ListView listView;
	/**
	 * Mixed list of Date headers and records, written by the load tasks and shown by the adapter.
	 */
	ArrayList occurrences;
	IngestedEntry symptom;
	IngestedItem criteria;
	View rootView;
	SQLiteDatabase database;

	AnalysisConfigDao occurrenceStore;
    /**
     * Set in onCreateView; the suspect load task uses it to turn the range settings into start and
     * end times.
     */
    DateRangeHelper dateFormatter;
	private RadioGroup radioGroup;

	private void loadAllEvents() {
		ProgressBar progress = ((ProgressBar) rootView.findViewById(R.id.progressBar));
		progress.setVisibility(View.VISIBLE);
		new ReactionLoadTask(this).execute();
	}

	private void loadSuspectEvents() {
		ProgressBar progress = ((ProgressBar) rootView.findViewById(R.id.progressBar));
		progress.setVisibility(View.VISIBLE);
		new LoadOccurrencesTask(this).execute();
	}

	private void refreshList() {
		// The task posts its results on the UI thread after this method returns, so the adapter
		// created below already exists when they arrive.
		onRadioChecked(radioGroup, R.id.radio_suspect);
		if (adapter==null)
			adapter = new OccurrenceAdapter(database, rootView.getContext(), occurrences);
		listView.setAdapter(adapter);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		((MySymptomsActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Events");
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setHasOptionsMenu(true);
	}

	public static final OccurrencesFragment newInstance(IngestedItem eventType, IngestedEntry symptom) {
		OccurrencesFragment result = new OccurrencesFragment();
		result.symptom = symptom;
		result.criteria = eventType;
		result.database = DatabaseUpgrader.database;
		IngestedRef stores = SessionManager.createSessionStore();
		IngestedStore trackerStore = new IngestedStore(result.database, stores);
		result.occurrenceStore = new AnalysisConfigDao(result.database,
				stores);
        new DateRangeHelper(result.database, stores);
		new DiaryAnalysisTask(result.database, result.getActivity(), result);
		return result;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		menu.clear();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.screen_results_events, container, false);
		this.dateFormatter = new DateRangeHelper(database, SessionManager.createSessionStore());
		trackScreen("OccurrencesFragment");
		listView = (ListView) rootView.findViewById(R.id.list);
		listView.setOnItemClickListener(new ResultItemClickListener(this));
		((RadioButton) rootView.findViewById(R.id.radio_suspect)).setChecked(true);
		this.radioGroup = ((RadioGroup) rootView.findViewById(R.id.radioGroup));
		radioGroup.setOnCheckedChangeListener(new ResultRadioListener(this));
		this.refreshList();
		return rootView;
	}

	void onRadioChecked(RadioGroup group, int checkedId) {
		if (checkedId == R.id.radio_suspect) {
			loadSuspectEvents();
		} else if (checkedId == R.id.radio_all) {
			loadAllEvents();
		}
	}

	// Inserts the date before the first record of each day
	ArrayList groupByDay(ArrayList input) {
		ArrayList<Object> result = new ArrayList<>();
		Date lastDate = null;
		for (DatedRecord record : (ArrayList<DatedRecord>) input) {
			Date recordDate = record.date;
			// Expects input sorted by date and adds a header whenever the day differs from the
			// previous record's. Records at 09:00 and 18:00 on one day and 08:00 the next give:
			// date, record, record, date, record. Empty input gives an empty list.
			if (lastDate == null || !isSameDay(recordDate, lastDate)) {
				result.add(recordDate);
			}
			result.add(record);
			lastDate = recordDate;
		}
		return result;
	}

	/**
	 * Compares year and day of year in the default time zone, so 23:59 and 00:01 the next day
	 * count as different days.
	 */
	private boolean isSameDay(Date event2, Date event) {
		Calendar c1 = Calendar.getInstance();
		Calendar c2 = Calendar.getInstance();
		c1.setTime(event2);
		c2.setTime(event);
		return (c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)) && (c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR));
	}

	@Override
	public void onValueChanged(boolean state) {
	}
}
