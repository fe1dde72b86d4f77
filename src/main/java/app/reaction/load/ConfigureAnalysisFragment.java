/*
 * Screen that edits one symptom's analysis settings: the number of hours before the symptom to
 * search, and, once a session has started, an intensity toggle, a threshold and its comparison
 * direction. onCreate fetches the settings record for the given event and the session user, and
 * onStart builds the list rows from that record. Each slider move, date pick, comparison choice
 * and toggle click (through ItemToggleListener) writes the record back straight away. The Done
 * menu item saves again, requests a sync and pops the screen. Build it with newInstance so that
 * event is set before onCreate reads its id.
 */
package app.reaction.load;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AppCompatActivity;

import app.db.DatabaseUpgrader;
import app.db.dao.AnalysisConfigDao;
import app.model.AnalysisFilter;
import app.model.BaseRecord;
import app.model.IngestedEntry;
import app.diary.ui.DialogAction;
import app.diary.ui.EventCallbacks;
import app.diary.ui.ItemPickListener;
import app.diary.ui.RowAdapter2;
import app.diary.ScreenFragment;

import com.mhs.mysymptoms.R;
import com.teldanex.mysymptoms.MySymptomsActivity;
import com.teldanex.mysymptoms.MySymptomsApplication;
import com.teldanex.mysymptoms.SessionManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class ConfigureAnalysisFragment extends ScreenFragment implements EventCallbacks, ItemPickListener, SeekBar.OnSeekBarChangeListener,
		AdapterView.OnItemSelectedListener, DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {
	/**
	 * Symptom being configured; newInstance sets it, and onCreate and onCreateView read it.
	 */
	private IngestedEntry event;
	/**
	 * Settings record shared with ItemToggleListener, which flips its intensity flag and saves it
	 * through store.
	 */
	AnalysisFilter analysis;
	private View rootView;
	/**
	 * Chooses which date onDateSet overwrites: true replaces the start date, false the end date.
	 */
	private boolean editingStart;
	private ListView listView;
	private ArrayList rows;
	/**
	 * Row objects are kept so that onProgressChanged can tell the sliders apart by comparing a
	 * bar's tag with this row's hash code.
	 */
	private com.teldanex.mysymptomsbase.rows.AnalysisPeriodRow windowRow;
	private com.teldanex.mysymptomsbase.rows.IntensityThresholdRow thresholdRow;
	private SQLiteDatabase database;
	AnalysisConfigDao store;

	@Override
	public void updateField(String column, String fieldValue) {
	}

	@Override
	public boolean hasValue(String c) {
		return false;
	}

	@Override
	public void selectValue(String text) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	// Save changed value
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		View view = (View) seekBar.getParent();
		TextView rightView = ((TextView) view.findViewById(R.id.ap_righttext));
		// A tag equal to the window row's hash code marks the window slider, which holds hours
		// directly. Any other bar is the threshold slider, which counts from zero, so progress
		// 0..8 maps to threshold 1..9; progress 4 shows and saves 5.
		if (((Integer) seekBar.getTag()).intValue() == windowRow.hashCode()) {
			rightView.setText(progress + " hrs");
			this.analysis.analysisWindow = progress;
		} else {
			// Store value plus one
			rightView.setText((progress + 1) + "");
			this.analysis.intensityThreshold = progress + 1;
		}
		// Saves at every progress step, so each intermediate drag position is written.
		store.saveWithTransaction(this.analysis, true);
	}

	@Override
	public void selectBrand(String code) {
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		// Only year, month and day of the stored timestamp change, and its time of day is kept; a
		// start at 14:30 moved to another date stays at 14:30.
		if (editingStart) {
			GregorianCalendar cal = (GregorianCalendar) Calendar.getInstance();
			Date given = new Date(analysis.startAnalysisDate);
			cal.setTime(given);
			cal.set(Calendar.YEAR, year);
			cal.set(Calendar.MONTH, monthOfYear);
			cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
			analysis.startAnalysisDate = cal.getTime().getTime();
		} else {
			GregorianCalendar cal = (GregorianCalendar) Calendar.getInstance();
			Date given = new Date(analysis.endAnalysisDate);
			cal.setTime(given);
			cal.set(Calendar.YEAR, year);
			cal.set(Calendar.MONTH, monthOfYear);
			cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
			analysis.endAnalysisDate = cal.getTime().getTime();
		}
		store.save(analysis, true);
		// Rebuilds the list from the updated record.
		buildRows();
	}

	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
	}

	@Override
	public boolean isDuplicate(String rowValue) {
		return false;
	}

	/**
	 * Recreates every row and installs a new adapter; called on start, after a date pick and after
	 * each toggle click. Without a started session only positions 0 and 1 exist. With one,
	 * position 3 is the toggle that ItemToggleListener handles.
	 */
	final void buildRows() {
		rows = new ArrayList();
		com.teldanex.mysymptomsbase.rows.ConstantText timePeriodLabel = new com.teldanex.mysymptomsbase.rows.ConstantText("ANALYSIS WINDOW");
		rows.add(timePeriodLabel);
		// Window slider runs from 0 to 72 hours and starts at the saved window.
		windowRow = new com.teldanex.mysymptomsbase.rows.AnalysisPeriodRow(-1, "Hours before symptom", " hrs", "0 hrs", "72 hrs", analysis.analysisWindow,
				0, 72);
		rows.add(windowRow);
		if (MySymptomsApplication.sessionStarted) {
			com.teldanex.mysymptomsbase.rows.ConstantText limitLabel = new com.teldanex.mysymptomsbase.rows.ConstantText("OUTCOME INTENSITY");
			rows.add(limitLabel);

			final String intensityEnabledState = analysis.useIntensity ? "ON" : "OFF";
			com.teldanex.mysymptomsbase.rows.NamedToggle limitToggle = new com.teldanex.mysymptomsbase.rows.NamedToggle("Use Outcome Intensity", intensityEnabledState, false);
			rows.add(limitToggle);

			// The stored threshold is shifted down by one to match the zero-based slider;
			// onProgressChanged adds the one back.
			thresholdRow = new com.teldanex.mysymptomsbase.rows.IntensityThresholdRow(-1, "Outcome threshold",
					"", "", "", analysis.intensityThreshold - 1, 1, 9,
					analysis.greaterThan);
			rows.add(thresholdRow);
		}

		RowAdapter2 adapter = new RowAdapter2(getActivity(), this, rows, new int[]{1, 2});
		listView.setAdapter(adapter);
	}

	@Override
	public void onResume() {
		super.onResume();
		((MySymptomsActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Configure Analysis");
	}

	@Override
	public void onStart() {
		super.onStart();
		// Rows are built here because by now onCreateView has set listView and onCreate has loaded
		// the record.
		this.buildRows();
	}

	public static final ConfigureAnalysisFragment newInstance(IngestedEntry symptom) {
		ConfigureAnalysisFragment instance = new ConfigureAnalysisFragment();
		instance.event = symptom;
		return instance;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_r_config_done : {
				// Saves once more before requesting a sync and leaving the screen.
				store.saveWithTransaction(analysis, true);
				MySymptomsApplication.getInstance().requestSync();
				((MySymptomsActivity) getActivity()).hideKeyboardAndPop();
				return true;
			}
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		this.database = DatabaseUpgrader.database;
		store = new AnalysisConfigDao(database, SessionManager.createSessionStore());
		// Fetches the record keyed by the symptom's id and the session user's id.
		analysis = store.getOrCreate(event.id, ((BaseRecord) SessionManager.getInstance().getSession()).id);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		menu.clear();
		inflater.inflate(R.menu.menu_r_config, menu);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.screen_config, container, false);
		trackScreen("ConfigureAnalysisFragment");
		TextView title = ((TextView) rootView.findViewById(R.id.sc_title));
		title.setText("CONFIGURE ANALYSIS FOR\n" + event.name);
		listView = (ListView) rootView.findViewById(R.id.sc_list);
		// Row clicks go to ItemToggleListener, which flips the intensity toggle at position 3.
		listView.setOnItemClickListener(new ItemToggleListener(this));
		ImageView info = (ImageView) rootView.findViewById(R.id.sc_info_button);
		info.setOnClickListener(new UserGuideInfoListener(this));
		return rootView;
	}

	@Override
	public void selectIndex(int id1) {
		// Any id other than the greater-than button selects the less-than direction.
		analysis.greaterThan = (id1 == R.id.greaterthan_button) ? true : false;
		store.saveWithTransaction(analysis, true);

	}

	@Override
	public void onValue(Object clicked, String fieldValue) {
	}

	@Override
	public void triggerAction(DialogAction operation) {
	}
}
