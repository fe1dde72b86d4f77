/*
 * Screen for creating or editing one daily reminder, made of a time of day and an event type.
 * newInstance receives the reminders JSON array, the position to edit, the last used id and
 * whether to schedule a notification. onCreate opens the stores, and onCreateView loads or
 * defaults the fields before buildRows draws the rows. The time picker and the event list update
 * time and eventName, and each change of time redraws the rows. On Done, saveReminder writes the
 * array into the user settings' attribute JSON, saves, requests a sync and can schedule a
 * notification.
 */
package app.report.ui;

import android.app.TimePickerDialog;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TimePicker;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import app.db.DatabaseUpgrader;
import app.model.EventType;
import app.model.IngestedRef;
import app.model.UserSettings;
import app.db.dao.EventTypeStore;
import app.db.dao.UserStore;
import app.diary.ui.DialogAction;
import app.diary.ui.EventCallbacks;
import app.diary.ui.ItemPickListener;
import app.diary.ui.RowAdapter;
import app.diary.ScreenFragment;
import app.camera.TimePickerFragment;

import com.mhs.mysymptoms.R;
import com.teldanex.mysymptoms.MySymptomsActivity;
import com.teldanex.mysymptoms.MySymptomsApplication;
import com.teldanex.mysymptoms.SessionManager;
import com.teldanex.mysymptomsbase.rows.ConstantText;
import com.teldanex.mysymptomsbase.rows.IconTextRow;
import com.teldanex.mysymptomsbase.rows.OrderedList;
import com.teldanex.mysymptomsbase.uihelper.IconResolver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReminderFragment2 extends ScreenFragment implements EventCallbacks,
		SeekBar.OnSeekBarChangeListener, AdapterView.OnItemSelectedListener,
		TimePickerDialog.OnTimeSetListener, ItemPickListener {

	/**
	 * Row models shown on screen, rebuilt by buildRows: a header, the time row, a second header
	 * and the event-type list.
	 */
	private ArrayList rows;
	/**
	 * Event types with positions 1 to 6, in store order; onItemSelected indexes this list by the
	 * picked position, so it must keep the order the options were built in.
	 */
	private ArrayList events;
	/**
	 * Time of day of the reminder. Only hour and minute are set, on the epoch's calendar day in
	 * the local zone, and the Date's millisecond value is what gets stored and scheduled.
	 */
	private Date time;
	private int selectedIndex = 0;
	private String eventName;

	private View.OnClickListener rowClickListener;
	/**
	 * Position in reminders of the entry being edited; in create mode a new entry is appended
	 * instead.
	 */
	private int index;
	/**
	 * Held by reference from the caller; entries are objects with timeOfDay in milliseconds,
	 * eventName and notificationId.
	 */
	private JSONArray reminders;
	/**
	 * Highest notification id handed out so far; create mode takes the next one.
	 */
	private int nextId = 0;
	private int notificationId = 0;

	/**
	 * When true, saving also schedules a notification for the reminder.
	 */
	private boolean remindOnSave = false;

	private SQLiteDatabase database;
	private EventTypeStore eventStore;

	private FileAccessMode mode;

	private UserStore reminderStore;

	private RowAdapter adapter;

	private void saveReminder() {

		UserSettings settings = SessionManager.getInstance()
				.getSession();

		// If the attribute JSON cannot be parsed or written, the stack trace is printed and the
		// settings are still saved with their previous attribute text.
		try {
			JSONObject userAttribs = new JSONObject(settings.userAttribs);

			JSONObject newReminder;
			// Create appends a new object; edit overwrites the three keys of the object at index
			// and keeps any other keys it holds.
			if (this.mode == FileAccessMode.CREATE) {
				if (this.reminders == null)
					this.reminders = new JSONArray();
				newReminder = new JSONObject();

				newReminder.put("timeOfDay", this.time.getTime());
				newReminder.put("eventName", this.eventName);
				newReminder.put("notificationId", this.notificationId);
				this.reminders.put(newReminder);

			} else {
				newReminder = this.reminders.getJSONObject(this.index);
				newReminder.put("timeOfDay", this.time.getTime());
				newReminder.put("eventName", this.eventName);
				newReminder.put("notificationId", this.notificationId);
				this.reminders.put(this.index, newReminder);
			}
			// The whole array replaces the reminders key, so every reminder, not only the edited
			// one, is written back.
			userAttribs.put("reminders", reminders);
			settings.userAttribs = userAttribs.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		reminderStore.saveUser(settings);
		MySymptomsApplication.getInstance().requestSync();

		if (remindOnSave) {

			MySymptomsActivity act = (MySymptomsActivity)getActivity();
			
			String notificationMessage = "Remember to log your " + eventName
					+ "!";

			// The scheduling request id is notificationId plus 10000, e.g. id 4 gives 10004, while
			// the notification itself is built with the plain id.
			act.scheduleNotification(act.buildReminderNotification(
					notificationMessage, eventName, notificationId), this.time.getTime(),
					notificationId + 10000, eventName);
		}
	}

	/**
	 * Opens the picker preset to the current hour and minute; the picker reports back through
	 * onTimeSet, which updates time and redraws.
	 */
	final void showTimePicker() {
		FragmentTransaction transaction = getFragmentManager().beginTransaction();

		TimePickerFragment newFragment = new TimePickerFragment();
		GregorianCalendar gc = (GregorianCalendar) GregorianCalendar
				.getInstance();
		gc.setTime(this.time);
		int hours = gc.get(GregorianCalendar.HOUR_OF_DAY);
		int mins = gc.get(GregorianCalendar.MINUTE);
		Bundle args = new Bundle();
		args.putInt("hours", hours);
		args.putInt("mins", mins);
		newFragment.setArguments(args);
		newFragment.setTimeSetListener(this);
		newFragment.show(transaction, "dialog");
	}

	/**
	 * Rebuilds every row from the current fields and replaces the scroll view's content, so it can
	 * be called again each time the time changes.
	 */
	private void buildRows() {

		this.rows = new ArrayList();

		this.rows.add(new ConstantText("Remind me at:"));

		SimpleDateFormat sdf;
		// Follows the device's 12 or 24 hour setting, e.g. the same time shows as 13:05 or as 1:05
		// PM.
		if (DateFormat.is24HourFormat(getActivity())) {
			sdf = new SimpleDateFormat("HH:mm");
		} else {
			sdf = new SimpleDateFormat("h:mm a");
		}

		IconResolver ir = new IconResolver(database);
		int iconId = ir.iconForName("clock");
		String timeStr = sdf.format(time);
		IconTextRow timeRow = new IconTextRow("-1", iconId, timeStr,
				null, false, true, -1);
		rows.add(timeRow);

		this.rows.add(new ConstantText("If I have yet to log:"));

		// The filter keeps event types whose position is 1 through 6.
		this.events = eventStore
				.queryTypesByPosition("position>0 AND position<7");
		ArrayList options = new ArrayList();
		int defaultIndex = 0;
		for (int i = 0; i < events.size(); i++) {
			EventType et = (EventType) events.get(i);

			String name = et.name;
			iconId = ir.iconForName(name);
			options.add(new IconTextRow(et.recordId + "", iconId, name, et,
					false, true, -1));

			// Preselects the entry whose name matches eventName ignoring case; with no match the
			// first entry stays preselected, and with several matches the last one wins.
			if (et.name.equalsIgnoreCase(this.eventName)) {
				defaultIndex = i;
				selectedIndex = i;
			}
		}
		OrderedList r = new OrderedList(iconId, options, defaultIndex);
		rows.add(r);

		int[] disabledTypes = {4};

		this.adapter = new RowAdapter(getActivity(), this, rows, disabledTypes);

		LinearLayout layout = new LinearLayout(getActivity());
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		layout.setPadding(0, 10, 0, 10);

		scrollView.removeAllViews();
		scrollView.addView(layout);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);

		// Each row view's id is set to its adapter position, and every row gets rowClickListener,
		// which onCreateView creates before calling this method.
		for (int i = 0; i < adapter.getCount(); i++) {
			View viewRow = adapter.getView(i);
			viewRow.setId(i);
			if (i > 0) {
				params.addRule(RelativeLayout.BELOW, i - 1);
			}
			layout.addView(viewRow, params);
			viewRow.setOnClickListener(rowClickListener);
		}

		scrollView.invalidate();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.screen_scrollview, container,
				false);

		scrollView = (ScrollView) rootView.findViewById(R.id.scrollView);
		
		trackScreen("NewReminderFragment");

		String title = this.mode == FileAccessMode.CREATE ? "New Reminder"
				: "Edit Reminder";
		((AppCompatActivity)getActivity())
				.getSupportActionBar().setTitle(title);

		// Must exist before buildRows, which attaches it to every row.
		this.rowClickListener = new IdClickListener(this);

		try {
			// Loads the stored entry at index when it exists; this needs reminders to be non-null.
			// In create mode the values loaded here are then replaced by the defaults below.
			if (this.index < this.reminders.length()) {
				JSONObject reminder = this.reminders
						.getJSONObject(this.index);
				long timestamp = reminder.getLong("timeOfDay");
				this.time = new Date(timestamp);
				this.eventName = reminder.getString("eventName");
				this.notificationId = reminder.getInt("notificationId");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// New reminders default to midnight for Breakfast and take the id after nextId, e.g.
		// nextId 3 gives notificationId 4.
		if (this.mode == FileAccessMode.CREATE) {
			GregorianCalendar gc = (GregorianCalendar) GregorianCalendar
					.getInstance();

			gc.setTimeInMillis(0);
			gc.set(GregorianCalendar.HOUR_OF_DAY, 0);
			gc.set(GregorianCalendar.MINUTE, 0);
			this.time = gc.getTime();
			this.eventName = "Breakfast";
			this.notificationId = ++this.nextId;
		}

		buildRows();

		return rootView;

	}

	@Override
	public void onResume() {
		super.onResume();

		((MySymptomsActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(
				true);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		super.onCreateOptionsMenu(menu, inflater);
		menu.clear();
		inflater.inflate(R.menu.menu_o_orgret, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		MySymptomsActivity act = (MySymptomsActivity) getActivity();

		// Done saves and then leaves the screen; Cancel leaves without saving, so changes to time
		// and event are discarded.
		if (item.getItemId() == R.id.menu_o_orgret_done) {
			saveReminder();
			act.hideKeyboardAndPop();
			return true;
		} else if (item.getItemId() == R.id.menu_o_orgret_cancel) {
			act.hideKeyboardAndPop();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreate(Bundle iIcicle) {
		super.onCreate(iIcicle);
		setHasOptionsMenu(true);

		// The stores are opened here, before onCreateView, because buildRows queries the
		// event-type store and builds its icon resolver on the same database.
		this.database = DatabaseUpgrader.database;
		IngestedRef ref = SessionManager.createSessionStore();
		this.reminderStore = new UserStore(this.database, ref);
		this.eventStore = new EventTypeStore(this.database);
	}

	/**
	 * Sets the fields that onCreateView and saveReminder read; reminders keeps the caller's array
	 * reference, so saveReminder's changes land in that array.
	 */
	public static final ReminderFragment2 newInstance(FileAccessMode mode,
			JSONArray reminders, int index, int nextId, boolean remindOnSave) {
		ReminderFragment2 f = new ReminderFragment2();

		f.mode = mode;
		f.reminders = reminders;
		f.index = index;
		f.nextId = nextId;
		f.remindOnSave = remindOnSave;
		return f;
	}

	@Override
	public void onItemSelected(AdapterView arg0, View arg1, int arg2, long arg3) {
		// The picked position indexes events directly because the options were built in the same
		// order, and eventName is then taken from that event type.
		if (selectedIndex != arg2) {
			selectedIndex = arg2;
		}
		EventType type = (EventType) (this.events.get(selectedIndex));
		this.eventName = type.name;
	}

	@Override
	public void onNothingSelected(AdapterView arg0) {

	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {

	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

	}

	private View rootView;
	private ScrollView scrollView;

	/**
	 * These callbacks from the implemented interfaces have no effect on this screen.
	 */
	@Override
	public void updateField(String field, String value) {

	}

	@Override
	public void selectIndex(int index) {

	}

	@Override
	public void selectValue(String value) {

	}

	@Override
	public boolean hasValue(String stringValue) {
		return false;
	}

	@Override
	public boolean isDuplicate(String value) {
		return false;
	}

	@Override
	public void selectBrand(String brand) {
	}

	@Override
	public void triggerAction(DialogAction iAction) {

	}

	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

		// Keeps only hour and minute on the epoch's day, like the create default, then redraws so
		// the time row shows the new value.
		GregorianCalendar gc = (GregorianCalendar) GregorianCalendar
				.getInstance();
		gc.setTimeInMillis(0);
		gc.set(GregorianCalendar.HOUR_OF_DAY, hourOfDay);
		gc.set(GregorianCalendar.MINUTE, minute);
		this.time = gc.getTime();

		buildRows();
	}

	@Override
	public void onValue(Object source, String buttonStr) {

	}

}
