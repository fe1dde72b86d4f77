/*
 * Edits one period event (start date and time, an optional duration and end, an intensity and
 * notes), then saves or deletes it together with its detail records. onCreateView loads or creates
 * the detail list and calls refreshRows, which rebuilds every row view inside the scroll view.
 * triggerAction and showDurationPicker set pickingStartTime and pickingEndTime before opening a
 * dialog, and those flags decide what the next onTimeSet or onDateSet changes. pickerTarget and
 * previousTarget record which of start, end or duration was set last, so the remaining value can
 * be derived. saveEvent updates rows in VIEW mode and inserts them in CREATE or COPY mode.
 */
package app.camera;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.res.Resources;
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
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.FragmentTransaction;

import com.mhs.mysymptoms.R;
import com.teldanex.mysymptoms.MySymptomsActivity;
import com.teldanex.mysymptoms.MySymptomsApplication;
import com.teldanex.mysymptoms.SessionManager;
import com.teldanex.mysymptomsbase.rows.ConstantText;
import com.teldanex.mysymptomsbase.rows.IconTextRow;
import com.teldanex.mysymptomsbase.rows.LimitHolder;
import com.teldanex.mysymptomsbase.rows.MaterialTimeDateRow;
import com.teldanex.mysymptomsbase.rows.OrderedList;
import com.teldanex.mysymptomsbase.rows.ScoreSnapshot;
import com.teldanex.mysymptomsbase.rows.StringValue;
import com.teldanex.mysymptomsbase.rows.SymptomRow;
import com.teldanex.mysymptomsbase.uihelper.ItemListHelper;
import com.teldanex.mysymptomsbase.uihelper.IconResolver;

import app.db.DatabaseUpgrader;
import app.db.dao.EventTypeStore;
import app.db.dao.IngestedDetailDao;
import app.db.dao.IngestedEventStore;
import app.db.dao.IngestedStore;
import app.model.IngestedDetail;
import app.model.IngestedRef;
import app.model.TrackedEvent;
import app.diary.ScreenFragment;
import app.diary.ui.DialogAction;
import app.diary.ui.EventCallbacks;
import app.diary.ui.ItemPickListener;
import app.diary.ui.RowAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class EventFragment2 extends ScreenFragment implements EventCallbacks, SeekBar.OnSeekBarChangeListener, AdapterView.OnItemSelectedListener, ItemPickListener, DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {
	/**
	 * Replaced by a new adapter on every refreshRows call.
	 */
	private RowAdapter adapter;	 	
	/**
	 * Row models in display order, rebuilt from scratch by each refresh.
	 */
	private ArrayList rows;
    private View rootView;
    private ScrollView scrollView;
    /**
     * Decides whether saveEvent updates or inserts, and whether the delete row is shown.
     */
    private ActionMode mode;
    private IngestedEventStore eventStore;
    private IngestedDetailDao symptomDao;
    
    private View.OnClickListener itemClickListener;
    /**
     * The field (start, duration or end) set most recently; the row that matches it gets a true
     * final constructor argument in refreshRows.
     */
    private EventTimeField pickerTarget;
    /**
     * Together with pickingEndTime this picks the onTimeSet branch: true/false sets the start
     * time, true/true sets the end time, and false sets the duration.
     */
    private boolean pickingStartTime = true;
    int reserved;
    /**
     * Minutes from start to end. refreshRows derives endTime from this value, so it is the value
     * that decides the end.
     */
    private int durationMinutes = 0;
    boolean showDuration;
    private boolean pickingEndTime = false;
    /**
     * Null until the first refreshRows call in onCreateView computes it from event.date and
     * durationMinutes.
     */
    private Date endTime = null;
    private MaterialTimeDateRow startRow;
    private MaterialTimeDateRow durationRow;
    private MaterialTimeDateRow endRow;
	private TrackedEvent event;
    /**
     * The target that was active before the field now being set. onTimeSet uses it to choose which
     * of the other two values stays fixed.
     */
    private EventTimeField previousTarget;
    /**
     * Set by the seek bar and copied into every detail when saving.
     */
    private int intensity = 0;
	private ArrayList eventSymptoms;
	/**
	 * newInstance sets this and eventSymptoms to the same list. When it is null, onCreateView
	 * loads the list or creates one.
	 */
	private ArrayList editedSymptoms;
	private SQLiteDatabase database;
    /**
     * Ensures duration and intensity are read from the details only on the first onCreateView, so
     * a recreated view keeps the values already edited.
     */
    private boolean firstLoad = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setHasOptionsMenu(true);
        database = DatabaseUpgrader.database;
        ((MySymptomsActivity) this.getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        database = DatabaseUpgrader.database;
        // The same session reference is passed to the event store and the detail store, so both
        // work on the same session.
        IngestedRef eventRef = SessionManager.createSessionStore();
        new IngestedStore(database, eventRef);
        eventStore = new IngestedEventStore(database, eventRef);
        new EventTypeStore(database);
        symptomDao = new IngestedDetailDao(database, eventRef);
        new ItemListHelper(this);
    }

    /**
     * Event, symptoms and mode are stored in fields; the arguments bundle stays empty.
     */
    public final static EventFragment2 newInstance(TrackedEvent event, ArrayList symptoms, ActionMode mode) {
		EventFragment2 pageFragment;
        pageFragment = new EventFragment2();
		Bundle args = new Bundle(1);
        pageFragment.event = event;
		pageFragment.setArguments(args);
        pageFragment.mode = mode;
        pageFragment.eventSymptoms = symptoms;
        // Both fields point to one list, so changes made through editedSymptoms also show in
        // eventSymptoms.
        pageFragment.editedSymptoms = symptoms;
		return pageFragment;
	}

    @Override
    public void onResume() {
        super.onResume();
        ((MySymptomsActivity) this.getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// Rows are rebuilt only while a session exists.
		if (SessionManager.getInstance().getSession() != null)
			refreshRows();
    }
    
    @Override
    public void onStart() {
        super.onStart();
    }


    @Override
    public void selectValue(String value) {
    }

    @Override
    public void updateField(String value, String value2) {
    }

    @Override
    public boolean hasValue(String fieldValue) {
        return false;
    }

    @Override
    public void selectBrand(String fieldValue) {
    }

    @Override
    public boolean isDuplicate(String fieldValue) {
        return false;
    }


    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // The end keeps its own time of day and takes only the picked date. Duration is then
        // measured from the start; a start later than the end is pulled back to the end.
        if (pickingEndTime) {
            // previousTarget is updated only when the target changes, so picking the same field
            // twice keeps the earlier distinct field.
            if (pickerTarget!=EventTimeField.ENDTIME)
                previousTarget = pickerTarget;
            GregorianCalendar calendar = (GregorianCalendar) GregorianCalendar.getInstance();
            calendar.setTime(this.endTime);
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, month);
            calendar.set(Calendar.DATE, day);
            this.endTime = calendar.getTime();
            // Example: with the start on the 10th and the end moved to the 8th, the start becomes
            // the end time and the duration becomes 0.
            if (this.event.date.compareTo(endTime)>0) {
                this.event.date = endTime;
            }
            long start = event.date.getTime();

            // Integer division drops leftover seconds; the clamp above keeps the difference from
            // going negative.
            this.durationMinutes = (int) ((endTime.getTime()-start)/60000);
            this.pickerTarget = EventTimeField.ENDTIME;
        }
        else {
            if (pickerTarget!=EventTimeField.STARTTIME)
                previousTarget = pickerTarget;
            GregorianCalendar calendar = (GregorianCalendar) GregorianCalendar.getInstance();
            calendar.setTime(this.event.date);
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, month);
            calendar.set(Calendar.DATE, day);
            this.event.date = calendar.getTime();
            // While the duration is hidden, the end simply follows the start.
            if (!showDuration || this.event.date.compareTo(endTime)>0) {
                endTime = this.event.date;
            }
            long start = event.date.getTime();

            // Uses the current endTime, so moving the start date keeps the end fixed and changes
            // the duration, unless the end is hidden or would fall before the start.
            this.durationMinutes = (int) ((endTime.getTime()-start)/60000);
            this.pickerTarget = EventTimeField.STARTTIME;
        }

        // refreshRows recomputes endTime as start plus durationMinutes, so the end shown always
        // matches the new duration.
        this.refreshRows();
        this.notifyChanged();

    }

    private void clearPendingPicker() {
    }

    final void showDurationPicker() {
        // With pickingStartTime false, a later onTimeSet takes the duration branch.
        this.pickingStartTime = false;
        FragmentTransaction ft = this.getFragmentManager().beginTransaction();

        // The picker opens at the current duration in minutes.
        DurationPickerFragment newFragment = DurationPickerFragment.newInstance(this, "Duration", this.durationMinutes);
        newFragment.show(ft, "dialog");
    }

    /**
     * Rebuilds every row model and its view from the current event, durationMinutes, showDuration
     * and intensity, replacing the scroll view's content.
     */
    private void refreshRows() {
        IconResolver iconResolver = new IconResolver(database);
        
        // Weekday, day, month and year. The same formatter is reused for the end date.
        SimpleDateFormat dateFormatter = new SimpleDateFormat("EEE dd MMM yyyy");
        String dateString = dateFormatter.format(event.date);
        
        SimpleDateFormat timeFormatter;
        // Follows the device's 24-hour setting; otherwise uses a 12-hour clock with an AM/PM
        // marker.
        if (DateFormat.is24HourFormat(this.getActivity())) {
        	timeFormatter = new SimpleDateFormat("HH:mm");
        }
        else {
        	timeFormatter = new SimpleDateFormat("h:mm a");        	
        }
        String timeString = timeFormatter.format(event.date);

        rows = new ArrayList();
        LimitHolder holder = new LimitHolder(5);
        rows.add(holder);
        
        int iconId = iconResolver.iconForName("Period");
        ArrayList leftRows = new ArrayList();
        IconTextRow logRow = new IconTextRow("", iconId, "Period", null, false, true, -1);
		logRow.backgroundColor = -1;
        leftRows.add(logRow);

        OrderedList leftList = new OrderedList(-1, leftRows, 0);

        rows.add(leftList);

        iconId = iconResolver.iconForName("clock");
        startRow = new MaterialTimeDateRow(iconId, "Start", timeString, dateString, logRow.backgroundColor, pickerTarget==EventTimeField.STARTTIME);
        rows.add(startRow);
        
        // Example: 135 minutes gives hours 2 and minutes 15, shown as "2 hrs 15 mins".
        int hours = this.durationMinutes / 60;
        int minutes = this.durationMinutes % 60;
        String durationString = "" + hours + " hrs " + minutes + " mins";
        
        // endTime is always re-derived here from start plus durationMinutes, so any end set by a
        // picker is replaced by this value.
        GregorianCalendar calendar = (GregorianCalendar) GregorianCalendar.getInstance();
        calendar.setTime(this.event.date);
        calendar.add(Calendar.MINUTE, this.durationMinutes);
        this.endTime = calendar.getTime();
        String newDateString = dateFormatter.format(endTime);
        String newTimeString = timeFormatter.format(endTime);

        // The Duration and End rows appear only while showDuration is set; endTime is still
        // computed when they are hidden.
        if (this.showDuration) {
	        iconId = iconResolver.iconForName("clock_duration");
	        durationRow = new MaterialTimeDateRow(iconId, "Duration", durationString, null, logRow.backgroundColor, pickerTarget==EventTimeField.DURATION);
	        rows.add(durationRow);
	        
	        iconId = iconResolver.iconForName("clock_end");
	        endRow = new MaterialTimeDateRow(iconId, "End", newTimeString, newDateString, logRow.backgroundColor, pickerTarget==EventTimeField.ENDTIME);
	        rows.add(endRow);
        }
        ConstantText colourRow = new ConstantText("PERIOD INTENSITY");
        rows.add(colourRow);
        

        SymptomRow intensityRow = new SymptomRow(-1L, "Intensity", intensity, "LOW", "HIGH"); 
        rows.add(intensityRow);
        

        ConstantText notesText = new ConstantText("NOTES");
        rows.add(notesText);
        
        StringValue notesRow = new StringValue(this.event.notes); 
        rows.add(notesRow);

        // Only an existing event (not one being created or copied) gets the delete row; 1001 is
        // the id that selectIndex handles as delete.
        if (mode!=ActionMode.CREATE && mode!=ActionMode.COPY) {
        	LimitHolder holder2 = new LimitHolder();
        	rows.add(holder2);
			Resources resources = getResources();
            ScoreSnapshot deleteRow = new ScoreSnapshot(1001, "DELETE", resources.getColor(R.color.button_red), -1);
            rows.add(deleteRow);
        }
        
        LimitHolder limitHolder = new LimitHolder(20);
        rows.add(limitHolder);

        int[] columnWidths = new int[]{2,1,1,1};

        if (adapter!=null)
        	adapter = null;
        adapter = new RowAdapter(this.getActivity(), this, rows, columnWidths);
        
        LinearLayout layout = new LinearLayout(this.getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        
        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        layout.setPadding(0, 10, 0, 10);
        // Old views are removed first, so repeated refreshes do not stack copies of the rows.
        scrollView.removeAllViews();
        scrollView.addView(layout);
        
        // each row is placed below the previous one
        final RelativeLayout.LayoutParams rowLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rowLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        for (int i=0; i<adapter.getCount(); i++) {
            View v = adapter.getView(i);
        	// Each view's id is its position, which the BELOW rule refers to for the next row.
        	v.setId(i);
        	if (i>0) {
        		rowLayoutParams.addRule(RelativeLayout.BELOW, i-1);
        	}
            layout.addView(v, rowLayoutParams);
            // Every row shares one click listener.
            v.setOnClickListener(itemClickListener);        
        }
        scrollView.invalidate();
	}

    
    @Override
    public void triggerAction(DialogAction dialogAction) {
        // A null action is ignored.
        if (dialogAction == null)
            return;
        switch (dialogAction) {
            case TIME_START:
            case TIME_END :
            	// Time dialogs set pickingStartTime; the end-time case also sets pickingEndTime,
            	// which sends onTimeSet to its end branch.
            	this.pickingStartTime = true;
            	this.pickingEndTime = false;
            	
            	Date fromDate = this.event.date;
            	// The end-time picker opens at start plus duration. Example: a start of 22:30 with
            	// 150 minutes opens at 01:00 on the next day.
            	if (dialogAction==DialogAction.TIME_END) {
            		pickingEndTime=true;
                    GregorianCalendar calendar = (GregorianCalendar) GregorianCalendar.getInstance();
                    calendar.setTime(this.event.date);
                    int hrs = durationMinutes / 60;
                    int mins = durationMinutes % 60;

                    calendar.add(Calendar.HOUR, hrs);
                    calendar.add(Calendar.MINUTE, mins);
                    fromDate = calendar.getTime();
            	}

            	
            	FragmentTransaction ft = this.getFragmentManager().beginTransaction();
                TimePickerFragment newFragment = new TimePickerFragment();
                GregorianCalendar calendar = (GregorianCalendar) GregorianCalendar.getInstance();
                calendar.setTime(fromDate);
                int hours = calendar.get(Calendar.HOUR_OF_DAY);
                int minutes = calendar.get(Calendar.MINUTE);
                Bundle bundle = new Bundle();
                // The dialog reads its initial hour and minute from these keys.
                bundle.putInt("hours", hours);
                bundle.putInt("mins", minutes);
                newFragment.setArguments(bundle);
                newFragment.setTimeSetListener((TimePickerDialog.OnTimeSetListener) this);
                newFragment.show(ft, "dialog");            
                return;
            case DATE_START:
            case DATE_END :
            	ft = this.getFragmentManager().beginTransaction();
                DatePickerFragment datePickerFragment = new DatePickerFragment();
            	this.clearPendingPicker();
            	// Date dialogs clear pickingStartTime; onDateSet looks only at pickingEndTime to
            	// choose start or end.
            	this.pickingStartTime = false;
                pickingEndTime=false;
            	fromDate = this.event.date;
            	// As with the time case, the end date is derived as start plus duration.
            	if (dialogAction==DialogAction.DATE_END) {
            		pickingEndTime=true;
            		calendar = (GregorianCalendar) GregorianCalendar.getInstance();
                    calendar.setTime(this.event.date);
                    int hrs = durationMinutes / 60;
                    int mins = durationMinutes % 60;

                    calendar.add(Calendar.HOUR, hrs);
                    calendar.add(Calendar.MINUTE, mins);
                    fromDate = calendar.getTime();
            	}

            	bundle = new Bundle();
            	// Passed as epoch milliseconds.
            	bundle.putLong("date", fromDate.getTime());
            	datePickerFragment.setArguments(bundle);
            	datePickerFragment.setDateListener(this);
            	datePickerFragment.show(ft, "dialog");            
            	return;

            case DURATION:
                this.showDurationPicker();
                return;
        }
    }

    @Override
    public void onValue(Object object, String value) {
        // Any value reported by a row is taken as the event notes, whatever object it comes from.
        event.notes = value;
    }

    @Override
    public void selectIndex(int id) {
        switch (id) {
			case 1001 :
				confirmDelete();
				break;
			case 1003 :
			case 1004 :
				// Hiding the duration moves the end back to the start and sets the duration to 0.
				// Showing it again starts from 0 until a picker changes it.
				showDuration = !showDuration;
				if (!showDuration) {
					endTime = event.date;
					durationMinutes = 0;
				}
				refreshRows();
				break;
		}
    }

    private void notifyChanged() {
    }
    
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.clear();
        inflater.inflate(R.menu.menu_symptom_event, menu);
    }
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final MySymptomsActivity activity = (MySymptomsActivity) this.getActivity(); 
		// saveEvent already pops the back stack; the keyboard is hidden afterwards.
		if (item.getItemId() == R.id.done) {
			saveEvent();
	        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
	        if (activity.getCurrentFocus()!=null)
	            imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			return true;
		}
		else if (item.getItemId() == R.id.cancel) {
	        // Cancel leaves without saving, so edits made only to fields are discarded.
	        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
	        if (activity.getCurrentFocus()!=null)
	            imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

			activity.popBackStackTo(0);
			return true;
		}
	        
        return super.onOptionsItemSelected(item);
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int n, boolean b) {
		// The seek bar's parent row holds the text view that shows the number.
		View parent = (View) seekBar.getParent();
        ((TextView) parent.findViewById(R.id.rs_textvalue)).setText("" + n);
        Long.parseLong(((TextView) parent.findViewById(R.id.rs_row_id)).getText().toString());
        // Kept only in the field until saveEvent copies it to the details.
        this.intensity = n;		
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

    /**
     * Applies a picked time to the start, the end or the duration, chosen by the picking flags. It
     * then keeps the other two values consistent, based on which field was set before.
     */
    @Override
    public void onTimeSet(TimePicker view, int hour, int minute) {
        if (pickingStartTime && !pickingEndTime) {
        	if (pickerTarget!=EventTimeField.STARTTIME)
        		previousTarget = pickerTarget;
            GregorianCalendar calendar = (GregorianCalendar) GregorianCalendar.getInstance();
            calendar.setTime(this.event.date);
            // Only the hour and minute change; the start keeps its date.
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, minute);
            this.event.date = calendar.getTime();
        	// Without a duration the end follows the start.
        	if (!showDuration) {
        		endTime = this.event.date;
            	durationMinutes = 0;
		        this.pickerTarget = EventTimeField.STARTTIME;
        	}
            else {
            	// The duration was set last, so it is kept and the end moves. Example: start 09:00
            	// with 90 minutes gives an end of 10:30.
            	if (previousTarget == EventTimeField.DURATION) {
            		calendar.setTime(this.event.date);
            		calendar.set(Calendar.HOUR_OF_DAY, hour);
            		calendar.set(Calendar.MINUTE, minute);
            		calendar.add(Calendar.MINUTE, this.durationMinutes);
            		endTime = calendar.getTime();
            	}
            	else if (previousTarget == EventTimeField.ENDTIME) {
            		if (this.event.date.compareTo(endTime)>0) {
            			endTime = this.event.date;
            		}
            		durationMinutes = (int) ((endTime.getTime()-this.event.date.getTime())/60000);
            	}
            	else {
                	if (this.event.date.compareTo(endTime)>0) {
            			endTime = this.event.date;
            		}
                	durationMinutes = (int) ((endTime.getTime()-this.event.date.getTime())/60000);
            	}
	            this.pickerTarget = EventTimeField.STARTTIME;
            }
        }
        else if (pickingStartTime && pickingEndTime) {
        	if (pickerTarget!=EventTimeField.ENDTIME)
        		previousTarget = pickerTarget;
            GregorianCalendar calendar = (GregorianCalendar) GregorianCalendar.getInstance();
            // The end keeps its own date; only its time of day changes.
            calendar.setTime(endTime);
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, minute);
            endTime = calendar.getTime();

            // The duration is kept and the start moves back. Example: an end of 18:00 with 45
            // minutes gives a start of 17:15.
            if (previousTarget == EventTimeField.DURATION) {
        		calendar.setTime(endTime);
        		calendar.set(Calendar.HOUR_OF_DAY, hour);
        		calendar.set(Calendar.MINUTE, minute);
        		calendar.add(Calendar.MINUTE, -this.durationMinutes);
        		this.event.date = calendar.getTime();
        	}
        	else if (previousTarget == EventTimeField.STARTTIME) {
        		// A start later than the new end is pulled back to it, giving a duration of 0.
        		if (this.event.date.compareTo(endTime)>0) {
        			this.event.date = endTime;
        		}
        		durationMinutes = (int) ((endTime.getTime()-this.event.date.getTime())/60000);
        	}
        	else {
            	if (this.event.date.compareTo(endTime)>0) {
        			this.event.date = endTime;
        		}
            	durationMinutes = (int) ((endTime.getTime()-this.event.date.getTime())/60000);
        	}
            this.pickerTarget = EventTimeField.ENDTIME;
        }
        else {
        	if (pickerTarget!=EventTimeField.DURATION)
        		previousTarget = pickerTarget;

            GregorianCalendar calendar = (GregorianCalendar) GregorianCalendar.getInstance();
            
            // the picked hour and minute give the length of the event
            durationMinutes = hour * 60 + minute;

        	// The end was set last, so it stays fixed and the start moves back by the duration.
        	if (previousTarget == EventTimeField.ENDTIME) {
        		calendar.setTime(endTime);
        		calendar.add(Calendar.MINUTE, -durationMinutes);
        		this.event.date = calendar.getTime();
        	}
        	else if (previousTarget == EventTimeField.STARTTIME) {
        		// The start was set last, so it stays fixed and the end moves forward by the
        		// duration.
        		calendar.setTime(this.event.date);
        		calendar.add(Calendar.MINUTE, durationMinutes);
        		endTime = calendar.getTime();
        	}
        	else {
            	// With no start or end to anchor on, the method returns without refreshing rows;
            	// durationMinutes still holds the new value.
            	return;
        	}
	        this.pickerTarget = EventTimeField.DURATION;
        }
        this.refreshRows();
        this.notifyChanged();
    
    }

    final void deleteEvent() {
    	// Deleting sets a flag and writes it by update. saveEvent then stamps lastModified and
    	// writes the event again.
    	event.deleted = true;
    	eventStore.updateInTransaction(event);
    	saveEvent();
        final MySymptomsActivity activity = (MySymptomsActivity) EventFragment2.this.getActivity();
        activity.popBackStackTo(0);
    }
    
    private void saveEvent() {
    	event.lastModified = new Date();
    	event.revision = 0;
    	// VIEW updates the event and each of its details in place.
    	if (mode==ActionMode.VIEW) {
    		eventStore.updateInTransaction(event);
    		// Every detail receives the same intensity and duration.
    		for (IngestedDetail detail : (ArrayList<IngestedDetail>) editedSymptoms) {
    			detail.intensity = intensity;
    			detail.durationMinutes = durationMinutes;
    			symptomDao.updateDetailWithTransaction(detail);
    		}
    		
    	}
    	else if (mode==ActionMode.CREATE || mode==ActionMode.COPY) {
			// The insert returns the new id, which links each inserted detail to the event.
			event.id = eventStore.insertInTransaction(event);
    		for (IngestedDetail detail : (ArrayList<IngestedDetail>) editedSymptoms) {
        		detail.ingestedEventId = event.id;
    			detail.intensity = intensity;
    			detail.durationMinutes = durationMinutes;
        		symptomDao.insertDetailWithTransaction(detail);
    		}
    	}
    	// A sync is requested after either branch. A mode other than these three writes nothing
    	// but still requests a sync.
    	MySymptomsApplication.getInstance().requestSync();
		// The interstitial is considered only when creating, and only while no session has been
		// started.
		if (!MySymptomsApplication.sessionStarted && mode==ActionMode.CREATE)
			((MySymptomsActivity) this.getActivity()).maybeShowInterstitial();

        final MySymptomsActivity activity = (MySymptomsActivity) EventFragment2.this.getActivity();
        activity.popBackStackTo(0);
    }

    private void confirmDelete() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Delete Event");
        builder.setMessage("Are you sure you want to delete this event?")
        .setCancelable(false)
        .setPositiveButton("Yes", new ReloadClickListener(this))
        .setNegativeButton("No", new CancelDialogListener2(this));
        AlertDialog alert = builder.create();

        alert.show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        
        rootView = inflater.inflate(R.layout.screen_scrollview, container, false);
        scrollView = (ScrollView) rootView.findViewById(R.id.scrollView);
        this.trackScreen("PeriodFragment");
    		
        ListView listView = (ListView) scrollView.findViewById(R.id.ss_list);

        // The list is loaded only when newInstance passed none. VIEW loads the details that belong
        // to this event's id.
        if (editedSymptoms == null) {
        	if (mode == ActionMode.VIEW) {
        		String query = "ingestedevent_id=" + event.id;
        		eventSymptoms = symptomDao.queryDetails(query);
        		// A shallow copy: the list is separate, but it holds the same detail objects.
        		editedSymptoms = (ArrayList) eventSymptoms.clone();
        	}
        	else {
        		editedSymptoms = new ArrayList();
        	}
        }
        if (firstLoad) {
            firstLoad = false;
        	if (editedSymptoms.size()>0) {
        		// With several details, the values from the last one win.
        		for (Object shObj : editedSymptoms) {
        			IngestedDetail detail = (IngestedDetail) shObj;
                	durationMinutes = detail.durationMinutes;
                	intensity = detail.intensity;
        		}
        	}
        	else {
        		// new event: one detail entry of the period type
        		IngestedDetail detail = new IngestedDetail(-1L, 0, 0, 0.0F, "ff09015d-0ea0-4345-99b9-5010fd326900", -1L, null);
                editedSymptoms.add(detail);
        	}
        }
        pickingEndTime = false;
        // Each view creation resets the pickers to the start field and shows the duration rows.
        pickerTarget = previousTarget = EventTimeField.STARTTIME;
        this.showDuration = true;
        this.itemClickListener = new ItemClickListener2(this);
        // Must run after scrollView is found, because refreshRows fills it.
        this.refreshRows();
        return rootView;
    }

}
