/*
 * Mood entry editor: it shows and edits one Reaction event together with a single ReactionDetail
 * holding the mood intensity and the duration in minutes. buildRows rebuilds the whole row list
 * from symptomEvent, durationMinutes, hasDuration and currentReaction and puts it into the scroll
 * view; it runs when the view is created, on resume, and after each picker result or duration
 * toggle. triggerAction opens time, date or duration pickers and sets the flags that onTimeSet and
 * onDateSet read to decide whether start, end or duration changed, keeping end equal to start plus
 * duration. saveEvent stores the event and reaction, requests a sync and returns to the first
 * screen.
 */
package app.camera;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TimePicker;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.mhs.mysymptoms.R;
import com.teldanex.mysymptoms.MySymptomsActivity;
import com.teldanex.mysymptoms.MySymptomsApplication;
import com.teldanex.mysymptoms.SessionManager;
import com.teldanex.mysymptomsbase.rows.ConstantText;
import com.teldanex.mysymptomsbase.rows.IconTextRow;
import com.teldanex.mysymptomsbase.rows.IntValue;
import com.teldanex.mysymptomsbase.rows.LimitHolder;
import com.teldanex.mysymptomsbase.rows.MaterialTimeDateRow;
import com.teldanex.mysymptomsbase.rows.OrderedList;
import com.teldanex.mysymptomsbase.rows.ScoreSnapshot;
import com.teldanex.mysymptomsbase.rows.StringValue;
import com.teldanex.mysymptomsbase.uihelper.IconResolver;
import app.db.DatabaseUpgrader;
import app.db.dao.ReactionDao;
import app.db.dao.ReactionEventDao;
import app.db.dao.ReactionEventTypeDao;
import app.diary.ScreenFragment;
import app.diary.ui.DialogAction;
import app.diary.ui.EventCallbacks;
import app.diary.ui.ItemPickListener;
import app.diary.ui.RowAdapter;
import app.model.BaseRecord;
import app.model.IngestedEntry;
import app.model.IngestedRef;
import app.model.Reaction;
import app.model.ReactionDetail;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class MoodFragment extends ScreenFragment implements EventCallbacks,
		SeekBar.OnSeekBarChangeListener, AdapterView.OnItemSelectedListener, ItemPickListener, DatePickerDialog.OnDateSetListener,
			TimePickerDialog.OnTimeSetListener {

	/**
	 * Set only by newInstance; saveEvent updates an existing event for VIEW and inserts a new one
	 * for CREATE.
	 */
	private EditMode mode;
	private Reaction symptomEvent;
	private ReactionDetail currentReaction;
	private View rootView;
	private ScrollView scrollView;
	/**
	 * Minutes from start to end. It is -1 after the first onCreate, meaning not loaded yet;
	 * buildRows then reads it from the stored reaction, or sets 0 when there is none.
	 */
	private long durationMinutes;
	private ArrayList rows;
	/**
	 * The time value edited last and the one edited before it; onTimeSet uses previousField to
	 * decide which of the other two values stays fixed.
	 */
	private TimeField currentField;
	private TimeField previousField;
	private RowAdapter rowAdapter;
	private View.OnClickListener clickListener;
	int selectedIndex;
	/**
	 * Read by onTimeSet together with isEndPicker: start flag alone means start time, both flags
	 * mean end time, and a cleared start flag means duration.
	 */
	private boolean isStartPicker = true;
	/**
	 * Keeps onCreate from recreating the DAOs and resetting durationMinutes if it runs again on
	 * this instance.
	 */
	private boolean firstCreate = true;
	private boolean isEndPicker = false;
	/**
	 * End time; buildRows recomputes it as start plus durationMinutes on every call.
	 */
	private Date endDate = null;
	private SQLiteDatabase database;
	private ReactionDao reactionRepo;
	private ReactionEventDao eventRepo;
	private MaterialTimeDateRow startRow;
	private MaterialTimeDateRow durationRow;
	private MaterialTimeDateRow endRow;

	/**
	 * Whether the duration and end rows are shown. onCreateView clears it, the first load in
	 * buildRows sets it for a positive stored duration, and selectIndex toggles it.
	 */
	boolean hasDuration;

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
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	/**
	 * Maps the checked mood button to an intensity and stores the event and reaction. With no
	 * button checked, it only shows a toast and returns; lastModified and revision have already
	 * been changed in memory by then.
	 */
	private void saveEvent() {
		symptomEvent.lastModified = new Date();
		symptomEvent.revision = 0;
		int checkedId = ((RadioGroup) rootView.findViewById(R.id.radioGroup)).getCheckedRadioButtonId();
		if (checkedId == -1) {
			Toast.makeText(getActivity(), "Please select a mood", Toast.LENGTH_SHORT).show();
			return;
		}
		// Map the selected mood button to an intensity value
		int intensity;
		// The five buttons map to odd values 1 to 9, for example mood3 gives 5; any other id gives
		// -1.
		switch (checkedId) {
			case R.id.mood1:
				intensity = 1;
				break;
			case R.id.mood2:
				intensity = 3;
				break;
			case R.id.mood3:
				intensity = 5;
				break;
			case R.id.mood4:
				intensity = 7;
				break;
			case R.id.mood5:
				intensity = 9;
				break;
			default:
				intensity = -1;
				break;
		}

		// VIEW relies on buildRows having loaded currentReaction, which it updates in place.
		if (mode == EditMode.VIEW) {
			eventRepo.insertInTransaction(symptomEvent);
			ReactionDetail reaction = currentReaction;
			reaction.intensity = intensity;
			// The reaction's eventId field carries the duration here, matching how buildRows reads
			// the duration back.
			reaction.eventId = durationMinutes;
			reactionRepo.updateReactionInTransaction(reaction);
		} else if (mode == EditMode.CREATE) {
			String predicate = "";
			try {
				symptomEvent.id = eventRepo.insert(symptomEvent);
				ReactionEventTypeDao typeRepo = new ReactionEventTypeDao(database, SessionManager.createSessionStore());
				predicate = "uuid='dd1d0031-d558-47a0-a4c5-f6a6fa545fb8' AND issymptom = 0 AND user_id="
						+ SessionManager.getInstance().getSession().id;
				// get(0) throws when no type row matches; the catch below reports that together
				// with the predicate.
				BaseRecord moodType = (IngestedEntry) typeRepo.findWhere(predicate).get(0);
				long eventId = symptomEvent.id;
				long typeId = moodType.id;
				long userId = SessionManager.getInstance().getSession().id;
				currentReaction = new ReactionDetail(-1L, durationMinutes, intensity, eventId, typeId, userId);
				reactionRepo.insertReactionInTransaction(currentReaction);
			} catch (Exception e) {
				e.printStackTrace();
				Crashlytics.b(SessionManager.createSessionStore().id);
				Crashlytics.a("predicate = " + predicate);
				Crashlytics.a(e);
				Toast.makeText(getContext(),
						"Oops - something went wrong!\n\nWe're investigating it.\n\nSorry for any inconvenience caused.",
						Toast.LENGTH_LONG).show();
			}
		}
		MySymptomsApplication.getInstance().requestSync();
		// onEventCreated runs only for a new event while the application's sessionStarted flag is
		// false.
		if (!MySymptomsApplication.sessionStarted && mode == EditMode.CREATE) {
			((MySymptomsActivity) getActivity()).onEventCreated();
		}
		((MySymptomsActivity) getActivity()).popBackStackTo(0);
	}

	/**
	 * Clearing isStartPicker makes the next onTimeSet read its hours and minutes as a duration;
	 * the picker opens at the current durationMinutes.
	 */
	final void showDurationPicker() {
		isStartPicker = false;
		androidx.fragment.app.FragmentTransaction ft = getFragmentManager().beginTransaction();
		DurationPickerFragment.newInstance(this, "Duration", durationMinutes).show(ft, "dialog");
	}

	/**
	 * Rows are never updated in place, so this runs after every change to times, duration or
	 * hasDuration. Order: spacer, mood header, start, optional duration and end, spacer, mood
	 * label, selector, notes label, notes, optional delete, spacer.
	 */
	private void buildRows() {


			// The first reaction stored for this event becomes currentReaction; if there is none,
			// the existing currentReaction is kept.
			reactionRepo = new ReactionDao(database, SessionManager.createSessionStore());
			String predicate = "reactionevent_id=" + symptomEvent.id;
			ArrayList reactions;

			reactions = reactionRepo.queryReactions(predicate);
			if (reactions.size() > 0){
				currentReaction = (ReactionDetail)reactions.get(0);
			}

		// Dates show weekday, day, month abbreviation and year; times follow the device's 12 or 24
		// hour setting.
		SimpleDateFormat iso = new SimpleDateFormat("EEE dd MMM yyyy");
		String jokt = iso.format(symptomEvent.date);

		SimpleDateFormat timeFormat;
		String melm;
		if (DateFormat.is24HourFormat(getActivity())) {
			timeFormat = new SimpleDateFormat("HH:mm");

		} else {
			timeFormat = new SimpleDateFormat("h:mm a");
		}
		melm = timeFormat.format(symptomEvent.date);

		rows = new ArrayList();

		IconResolver icons = new IconResolver(database);
		LimitHolder holder = new LimitHolder(5);
		rows.add(holder);

		int icid = icons.iconForName("Mood");

		ArrayList list = new ArrayList();

		IconTextRow row = new IconTextRow("", icid,
				"Mood", null, false, true, -1);
		row.backgroundColor = -1;
		list.add(row);

		OrderedList olist = new OrderedList(-1, list, 0);
		rows.add(olist);

			int cid = icons.iconForName("clock");
			startRow = new MaterialTimeDateRow(cid, "Start", melm, jokt, row.backgroundColor,
					(currentField == TimeField.STARTTIME));
			rows.add(startRow);

		// Only the first build after onCreate sees -1. It loads the stored duration, and a
		// positive value turns the duration rows on.
		if (durationMinutes == -1){
			String pred = "reactionevent_id=" + symptomEvent.id;
			ArrayList reacts =  reactionRepo.queryReactions(pred);
			if  (reacts.size() > 0){
				durationMinutes = ((ReactionDetail) reacts.get(0)).eventId;
				if (durationMinutes > 0){
					hasDuration = true;
				}
			} else {
				durationMinutes = 0;
			}
		}

		// Example: 135 minutes gives 2 and 15, shown as "2 hrs 15 mins".
		int dura = (int)(durationMinutes/60);
		int min = (int)(durationMinutes % 60);
		String dset = dura + " hrs " + min + " mins";

			// The end is always recomputed as start plus whole minutes; jokt and melm are reused
			// to hold the end row's text.
			GregorianCalendar cal = (GregorianCalendar) GregorianCalendar.getInstance();
			cal.setTime(symptomEvent.date);
			cal.add(Calendar.MINUTE, (int) durationMinutes);

			endDate = cal.getTime();

			jokt = iso.format(endDate);
			melm = timeFormat.format(endDate);



		if (hasDuration){
			cid = icons.iconForName("clock_duration");
			durationRow = new MaterialTimeDateRow(cid, "Duration", dset, null, row.backgroundColor,
					(currentField == TimeField.DURATION));
			rows.add(durationRow);

			cid = icons.iconForName("clock_end");

			endRow = new MaterialTimeDateRow(cid, "End", melm, jokt, row.backgroundColor,
					(currentField == TimeField.ENDTIME));
			rows.add(endRow);

		}

		holder = new LimitHolder(20);
		rows.add(holder);

		ConstantText infoRow2 = new ConstantText("HOW DO YOU FEEL?");
		rows.add(infoRow2);

		IntValue selRow;

		// The selector starts at the saved intensity, or at -1 when no reaction is loaded.
		if (currentReaction != null){
			selRow = new IntValue(0, currentReaction.intensity);
		} else {
			selRow = new IntValue(0, -1);
		}

		rows.add(selRow);

		infoRow2 = new ConstantText("NOTES");
		rows.add(infoRow2);

		StringValue notesRow = new StringValue(symptomEvent.notes);
		rows.add(notesRow);

			// The delete row uses 1001, the index selectIndex sends to confirmDelete; it appears
			// only for modes other than CREATE and COPY.
			if (mode != EditMode.CREATE && mode != EditMode.COPY) {
				holder = new LimitHolder();
				rows.add(holder);

				ScoreSnapshot ss = new ScoreSnapshot(1001, "DELETE", getResources().getColor(R.color.button_red), -1);
				rows.add(ss);
			}

		holder = new LimitHolder(20);
		rows.add(holder);
		int[] weights = {2, 1, 1, 1};


		if (rowAdapter != null) {
			rowAdapter = null;
		}
		rowAdapter = new RowAdapter(getActivity(), this, rows, weights);

		LinearLayout linearLayout = new LinearLayout(getActivity());
		linearLayout.setOrientation(LinearLayout.VERTICAL);

		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);

		linearLayout.setLayoutParams(layoutParams);
		linearLayout.setPadding(0,10,0,10);

		scrollView.removeAllViews();
		scrollView.addView(linearLayout);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		View row2;
		// Each row view's id is its position in rows, and all rows share clickListener.
		for (int i = 0; i < rowAdapter.getCount(); i++) {
			row2 = rowAdapter.getView(i);
			row2.setId(i);
			if (i > 0) {
				params.addRule(RelativeLayout.BELOW, i-1);
			}
			linearLayout.addView(row2, params);
			row2.setOnClickListener(clickListener);
		}

		scrollView.invalidate();
	}



	/**
	 * Notes go straight into the event in memory; they are written only when saveEvent runs.
	 */
	@Override
	public void onValue(Object source, String notes) {
		symptomEvent.notes = notes;
	}

	/**
	 * Opens the picker for the requested field and sets isStartPicker and isEndPicker first, so
	 * the callback knows which value it is editing.
	 */
	@Override
	public void triggerAction(DialogAction action) {


		if (action == DialogAction.DURATION) {
			showDurationPicker();
		} else {

			if (action == DialogAction.TIME_START || action == DialogAction.TIME_END) {
				isStartPicker = true;
				isEndPicker= false;
				Date date = symptomEvent.date;
				if (action == DialogAction.TIME_END) {
					isEndPicker = true;
					GregorianCalendar cal = (GregorianCalendar) GregorianCalendar.getInstance();
					cal.setTime(symptomEvent.date);
					// The end shown in the picker is start plus duration; for example, 135 minutes
					// adds 2 hours and then 15 minutes.
					int hrs = (int) (durationMinutes / 60);
					int mins = (int) (durationMinutes % 60);
					cal.add(Calendar.HOUR, hrs);
					cal.add(Calendar.MINUTE, mins);
					date = cal.getTime();
				}
				androidx.fragment.app.FragmentTransaction ft = getFragmentManager().beginTransaction();
				TimePickerFragment timeFragment = new TimePickerFragment();

				GregorianCalendar gcal = (GregorianCalendar) GregorianCalendar.getInstance();
				gcal.setTime(date);
				int hours = gcal.get(Calendar.HOUR_OF_DAY);
				int minutes = gcal.get(Calendar.MINUTE);
				Bundle args = new Bundle();
				args.putInt("hours", hours);
				args.putInt("mins", minutes);
				timeFragment.setArguments(args);
				timeFragment.setTimeSetListener((TimePickerDialog.OnTimeSetListener) this);
				timeFragment.show(ft, "dialog");
			} else if (action == DialogAction.DATE_START || action == DialogAction.DATE_END) {
				androidx.fragment.app.FragmentTransaction ft = getFragmentManager().beginTransaction();
				final DatePickerFragment dpFragment = new DatePickerFragment();
				// onDateSet checks only isEndPicker, which is set only for DATE_END.
				resetPickers();
				isStartPicker=false;
				isEndPicker=false;
				Date date = symptomEvent.date;

				if (action == DialogAction.DATE_END) {
					isEndPicker = true;
					GregorianCalendar cal = (GregorianCalendar) GregorianCalendar.getInstance();
					cal.setTime(symptomEvent.date);
					int hrs = (int) (durationMinutes / 60);
					int mins = (int) (durationMinutes % 60);
					cal.add(Calendar.HOUR, hrs);
					cal.add(Calendar.MINUTE, mins);
					date = cal.getTime();

				}

				Bundle args = new Bundle();
				// The picker receives the date as epoch milliseconds under "date".
				args.putLong("date", date.getTime());
				dpFragment.setArguments(args);
				dpFragment.setDateListener(this);
				dpFragment.show(ft, "dialog");
			}
		}
	}

	private void refreshView() {


	}

	@Override
	public void selectValue(String value) {
	}

	@Override
	public void updateField(String key, String value) {
	}

	@Override
	public boolean hasValue(String value) {
		return false;
	}

	@Override
	public void selectBrand(String newName) {

	}

	@Override
	public boolean isDuplicate(String name) {
		return false;
	}

	private void resetPickers() {

	}

	/**
	 * Only year, month and day change and the clock time is kept; the duration is then recomputed
	 * and the rows rebuilt.
	 */
	@Override
	public void onDateSet(DatePicker datePicker, int year, int month, int day) {

		if (isEndPicker){
			// previousField keeps the other field edited before, so repeated edits of the same
			// field don't overwrite it.
			if (currentField != TimeField.ENDTIME){
				previousField = currentField;
			}
			GregorianCalendar cal = (GregorianCalendar) GregorianCalendar.getInstance();

			cal.setTime(endDate);
			cal.set(Calendar.YEAR, year);
			cal.set(Calendar.MONTH, month);
			cal.set(Calendar.DAY_OF_MONTH, day);

			endDate = cal.getTime();
			// An end moved before the start pulls the start back, so the value is never negative;
			// minutes are floored by integer division.
			if (symptomEvent.date.compareTo(endDate) > 0){
				symptomEvent.date = endDate;
			}
			durationMinutes = (int)((endDate.getTime()- symptomEvent.date.getTime())/60000);
			currentField = TimeField.ENDTIME;

		} else {
			if (currentField != TimeField.STARTTIME){
				previousField = currentField;
			}

			GregorianCalendar cal = (GregorianCalendar) GregorianCalendar.getInstance();

			cal.setTime(symptomEvent.date);
			cal.set(Calendar.YEAR, year);
			cal.set(Calendar.MONTH, month);
			cal.set(Calendar.DAY_OF_MONTH, day);

			symptomEvent.date = cal.getTime();
			// The end date stays fixed, so moving the start date changes the duration, unless
			// there is no duration or the start moves past the end: then the end follows it.
			if (!hasDuration || symptomEvent.date.compareTo(endDate) > 0){
				endDate = symptomEvent.date;
			}
			// Example: end at 10:30 and start moved a day later at 09:00 puts the start past the
			// end, so the end becomes the start and the duration is 0.
			durationMinutes = (int)((endDate.getTime() - symptomEvent.date.getTime())/60000);
			currentField = TimeField.STARTTIME;
		}

		buildRows();
		refreshView();
	}

	/**
	 * One handler for three pickers, chosen by the flags: hour and min set the start time, the end
	 * time, or a duration. The value in previousField stays fixed and the third value is derived.
	 */
	@Override
	public void onTimeSet(TimePicker view, int hour, int min) {

		if (isStartPicker && (!isEndPicker)){
			if (currentField != TimeField.STARTTIME){
				previousField = currentField;
			}
			GregorianCalendar cal = (GregorianCalendar) GregorianCalendar.getInstance();

			cal.setTime(symptomEvent.date);
			cal.set(Calendar.HOUR_OF_DAY, hour);
			cal.set(Calendar.MINUTE, min);


			symptomEvent.date = cal.getTime();
			// Without duration rows, the end follows the start and the duration is 0.
			if (!hasDuration){
				endDate = symptomEvent.date;
				durationMinutes = 0;
			} else {
				// Duration edited last stays fixed and the end moves; for example, start 09:00
				// plus 90 minutes gives end 10:30.
				if (previousField == TimeField.DURATION){
					cal.setTime(symptomEvent.date);
					cal.set(Calendar.HOUR_OF_DAY, hour);
					cal.set(Calendar.MINUTE, min);
					cal.add(Calendar.MINUTE,(int)durationMinutes);
					endDate = cal.getTime();
				} else if (previousField == TimeField.ENDTIME){
					if (symptomEvent.date.compareTo(endDate) > 0){
						endDate = symptomEvent.date;
					}
					durationMinutes = (int)((endDate.getTime() - symptomEvent.date.getTime())/60000);
				} else {
					if (symptomEvent.date.compareTo(endDate) > 0){
						endDate = symptomEvent.date;
					}
					durationMinutes = (int)((endDate.getTime() - symptomEvent.date.getTime())/60000);
				}
			}
			currentField = TimeField.STARTTIME;
		} else if (isStartPicker  && isEndPicker){
			//Date is end time
			if (currentField != TimeField.ENDTIME){
				previousField = currentField;
			}
			GregorianCalendar cal = (GregorianCalendar) GregorianCalendar.getInstance();

			cal.setTime(endDate);
			cal.set(Calendar.HOUR_OF_DAY, hour);
			cal.set(Calendar.MINUTE, min);


			endDate = cal.getTime();
			// Duration edited last stays fixed and the start moves back from the new end; for
			// example, end 10:30 minus 90 minutes gives 09:00.
			if (previousField == TimeField.DURATION){
				cal.setTime(endDate);
				cal.set(Calendar.HOUR_OF_DAY, hour);
				cal.set(Calendar.MINUTE, min);
				cal.add(Calendar.MINUTE,(int) -durationMinutes);
				symptomEvent.date = cal.getTime();
			} else if (previousField == TimeField.STARTTIME){
				if (symptomEvent.date.compareTo(endDate) > 0){
					symptomEvent.date = endDate;
				}
				durationMinutes = (int)((endDate.getTime() - symptomEvent.date.getTime())/60000);
			} else {
				if (symptomEvent.date.compareTo(endDate) > 0){
					symptomEvent.date = endDate;
				}
				durationMinutes = (int)((endDate.getTime() - symptomEvent.date.getTime())/60000);
			}

			currentField = TimeField.ENDTIME;
		} else {
			if (currentField != TimeField.DURATION){
				previousField = currentField;
			}
			GregorianCalendar cal = (GregorianCalendar) GregorianCalendar.getInstance();
			// Picker hours and minutes become a length: 1 and 45 give 105 minutes.
			durationMinutes = (hour * 60) + min;
			//Calculate final time from duration
			if (previousField == TimeField.ENDTIME){
				cal.setTime(endDate);
				cal.add(Calendar.MINUTE,(int) -durationMinutes);

				symptomEvent.date = cal.getTime();
			} else if (previousField == TimeField.STARTTIME) {

				cal.setTime(symptomEvent.date);
				cal.add(Calendar.MINUTE, (int) durationMinutes);
				endDate = cal.getTime();
			} else {

				// When previousField names neither end nor start, durationMinutes keeps the new
				// value, but currentField and the rows stay unchanged.
				return;
			}
			currentField = TimeField.DURATION;
		}

		buildRows();
		refreshView();
	}


	/**
	 * The dialog is not cancelable, so back or an outside touch won't close it; the user must
	 * choose Yes or No.
	 */
	private void confirmDelete() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Delete Event");
		builder.setMessage("Are you sure you want to delete this event?")
				.setCancelable(false)
				.setPositiveButton("Yes", new DeleteConfirmListener(MoodFragment.this))
				.setNegativeButton("No", new CancelDialogClickListener(MoodFragment.this));
		AlertDialog alert = builder.create();
		alert.show();

	}

	/**
	 * Writes the event flagged as deleted, then calls saveEvent, which writes again by mode. If no
	 * mood is checked, saveEvent returns early and the pop here still leaves the screen.
	 */
	final void markDeletedAndSave() {
		symptomEvent.deleted = true;
		eventRepo.insertInTransaction(symptomEvent);
		saveEvent();
		((MySymptomsActivity)getActivity()).popBackStackTo(0);
	}

	/**
	 * Done saves and hides the keyboard; saveEvent leaves the screen itself unless no mood is
	 * checked. Cancel hides the keyboard and leaves without writing.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		MySymptomsActivity activity = (MySymptomsActivity) getActivity();
		if (item.getItemId() == R.id.done) {
			saveEvent();
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
			if (activity.getCurrentFocus() != null){
				imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}


			return true;
		}  else if (item.getItemId() == R.id.cancel) {
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
			if (activity.getCurrentFocus() != null){
				imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
			activity.popBackStackTo(0);

			return true;
		}else {
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Takes the shared database. DAOs and the -1 duration are set only on this instance's first
	 * onCreate, so buildRows loads the stored duration once.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		database = DatabaseUpgrader.database;
		if (firstCreate) {
			IngestedRef session = SessionManager.createSessionStore();
			reactionRepo = new ReactionDao(database, session);
			eventRepo = new ReactionEventDao(database, session);
			durationMinutes = -1;
			firstCreate = false;

		}

	}

	/**
	 * The only place mode and symptomEvent are set; the rest of the fragment expects both.
	 */
	public static final MoodFragment newInstance(Reaction symptomEvent, EditMode mode) {

		MoodFragment fragment = new MoodFragment();
		fragment.mode = mode;
		fragment.symptomEvent = symptomEvent;

		return fragment;
	}

	@Override
	public void onResume() {
		super.onResume();
		((MySymptomsActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// Rows are rebuilt on every resume, but only while SessionManager has a session.
		if (SessionManager.getInstance().getSession() != null){
			buildRows();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void selectIndex(int selectedIndex) {

		int index = selectedIndex;
		// 1001 comes from the delete row. 1003 and 1004 both toggle the duration rows; turning
		// them off sets the end equal to the start, giving a duration of 0.
		switch (index) {
			case 1001:
				confirmDelete();
				break;
			case 1003:
			case 1004:
				hasDuration = !hasDuration;
				if (!hasDuration){
					endDate = symptomEvent.date;
					durationMinutes = (int)((endDate.getTime() - symptomEvent.date.getTime())/60000);
				}
				buildRows();
				break;

		}

	}


	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		menu.clear();

		inflater.inflate(R.menu.menu_symptom_event, menu);

	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.screen_scrollview, container, false);

		scrollView = (ScrollView)rootView.findViewById(R.id.scrollView);

		trackScreen("MoodFragment");
		ListView list = (ListView) scrollView.findViewById(R.id.ss_list);

		// VIEW starts with the start time as the edited field and other modes with the end time;
		// onTimeSet uses this to choose what stays fixed.
		if (mode == EditMode.VIEW){
			isEndPicker = false;
			currentField = TimeField.STARTTIME;
			previousField = TimeField.STARTTIME;
		} else {
			isEndPicker = true;
			currentField = TimeField.ENDTIME;
			previousField = TimeField.ENDTIME;
		}


		// Cleared on every view creation; buildRows turns it back on only during the first load of
		// a positive stored duration.
		hasDuration = false;
		clickListener = new QuantityButtonListener(MoodFragment.this);
		buildRows();
		return rootView;

	}

}
