/*
 * Screen for viewing or editing one bowel-movement event and its Bristol scale detail. The event
 * comes in through newInstance; onCreate then loads the detail row linked to that event (VIEW
 * mode) or builds a fresh one (CREATE mode), so newInstance must run first. onCreateView calls
 * refreshRows, which rebuilds every row and view from event and entry; the date and time pickers
 * change event.date and call refreshRows again. The notes text arrives through onValue. Done
 * writes everything through saveEntry, and the DELETE row opens a confirmation dialog that can
 * lead to deleteEntry.
 */
package app.camera;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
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
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TimePicker;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import app.diary.ScreenFragment;

import com.mhs.mysymptoms.R;
import com.teldanex.mysymptoms.MySymptomsActivity;
import com.teldanex.mysymptoms.MySymptomsApplication;
import com.teldanex.mysymptoms.SessionManager;
import com.teldanex.mysymptomsbase.rows.ConstantText;
import com.teldanex.mysymptomsbase.rows.IconTextRow;
import com.teldanex.mysymptomsbase.rows.LimitHolder;
import com.teldanex.mysymptomsbase.rows.MaterialTimeDateRow;
import com.teldanex.mysymptomsbase.rows.NamedToggle;
import com.teldanex.mysymptomsbase.rows.OrderedList;
import com.teldanex.mysymptomsbase.rows.ScoreSnapshot;
import com.teldanex.mysymptomsbase.rows.StringValue;
import com.teldanex.mysymptomsbase.uihelper.IconResolver;

import app.db.DatabaseUpgrader;
import app.db.dao.ReactionDao;
import app.db.dao.ReactionEventDao;
import app.db.dao.ReactionEventTypeDao;
import app.model.IngestedEntry;
import app.model.IngestedRef;
import app.model.Reaction;
import app.model.ReactionDetail;

import app.diary.ui.DialogAction;
import app.diary.ui.EventCallbacks;
import app.diary.ui.ItemPickListener;
import app.diary.ui.RowAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class BowelEventFragment extends ScreenFragment implements EventCallbacks, SeekBar.OnSeekBarChangeListener,
        AdapterView.OnItemSelectedListener, ItemPickListener, DatePickerDialog.OnDateSetListener,
        TimePickerDialog.OnTimeSetListener {
   /**
    * Seven labels, one per Bristol type. A stored intensity of n matches list index n - 1.
    */
   private static final ArrayList BRISTOL_TYPES = new ArrayList(Arrays.asList("Type 1:  Separate hard lumps, like nuts (hard to pass)",
            "Type 2:  Sausage-shaped but lumpy",
            "Type 3:  Like a sausage but with cracks on its surface",
            "Type 4:  Like a sausage or snake, smooth and soft",
            "Type 5:  Soft blobs with clear-cut edges (passed easily)",
            "Type 6:  Fluffy pieces with ragged edges, a mushy stool",
            "Type 7:  Watery, no solid pieces. Entirely liquid."));
    /**
     * Rebuilt from scratch on each refreshRows call, so no row survives between refreshes.
     */
    ArrayList rows;
    private ScrollView scrollView;
    private ReactionDao entryStore;

    ReactionDetail entry;
    RowAdapter rowAdapter;
    /**
     * onTimeSet changes the event time only while this is true; triggerAction sets it just before
     * showing the time picker.
     */
    private boolean updateTime = true;
    private ReactionEventDao eventStore;
    private ReactionEventTypeDao symptomStore;
    /**
     * Makes the DAO setup and the detail lookup in onCreate run only once per instance, even if
     * onCreate runs again.
     */
    private boolean needsInit = true;
    private View rootView;
    private View.OnClickListener rowClickListener;
    private Reaction event;
    /**
     * VIEW when a detail row already existed and CREATE when onCreate built a new one; saveEntry
     * picks update or insert from this.
     */
    private EditMode mode;
    private SQLiteDatabase database;

    private void showDeleteDialog() {
        // setCancelable(false) means back or an outside touch won't close the dialog; only the Yes
        // or No button does.
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
        builder.setTitle("Delete Event");
        builder.setMessage("Are you sure you want to delete this event?").setCancelable(false)
                .setPositiveButton("Yes", new DialogCancelListener(this))
                .setNegativeButton("No", new CancelClickListener(this));
        builder.create().show();
    }

    /**
     * Deletes every detail row linked to this event for the current user. The event row itself is
     * kept and written back with its deleted flag set. saveEntry then stamps it and requests a
     * sync, and the screen pops back to the root.
     */
    final void deleteEntry() {
        // The filter is built by joining the two numeric ids into the SQL text.
        String where = "reactionevent_id=" + event.id + " AND user_id=" + SessionManager.getInstance().getSession().id;
        ArrayList entries = entryStore.queryReactions(where);

        for (int i = 0; i < entries.size(); ++i) {
            ReactionDetail entry = (ReactionDetail) entries.get(i);
            entryStore.deleteReactionInTransaction(entry.recordId);
        }

        event.deleted = true;
        this.eventStore.insertInTransaction(this.event);
        this.saveEntry();
        ((MySymptomsActivity) (this.getActivity())).popBackStackTo(0);
    }

    /**
     * Builds the whole screen in order: a title row, the start time and date row, the Bristol
     * header with seven toggles, the notes header and text, then the DELETE button. It wraps the
     * rows in a RowAdapter and adds one view per row to a fresh vertical layout.
     */
    final void refreshRows() {
        // Produces the weekday abbreviation, a two-digit day, the month abbreviation and a
        // four-digit year.
        SimpleDateFormat format = new SimpleDateFormat("EEE dd MMM yyyy");
        String dateText = format.format(this.event.date);
        String timeText = null;
        // Follows the device clock setting, so the same moment shows as "14:05" or "2:05 PM".
        if (DateFormat.is24HourFormat(this.getActivity()))
            timeText = (new SimpleDateFormat("HH:mm")).format(this.event.date);
        else
            timeText = (new SimpleDateFormat("h:mm a")).format(this.event.date);
        rows = new ArrayList();
        IconResolver iconResolver = new IconResolver(database);
        LimitHolder row = new LimitHolder(5);
        this.rows.add(row);
        int iconKey = iconResolver.iconForName("Bowel Movement");

        ArrayList list = new ArrayList();
        IconTextRow row1 = new IconTextRow("", iconKey, "Bowel Movement", null, false, true, -1);
        row1.backgroundColor = -1;
        list.add(row1);
        OrderedList ln = new OrderedList(-1, list, 0);
        this.rows.add(ln);

        int clockIconId = iconResolver.iconForName("clock");
        MaterialTimeDateRow trow = new MaterialTimeDateRow(clockIconId, "Start", timeText, dateText, row1.backgroundColor, false);
        this.rows.add(trow);

        ConstantText header = new ConstantText("BRISTOL SCALE");
        this.rows.add(header);

        // The currently stored Bristol type is highlighted
        for (int i = 0; i < BRISTOL_TYPES.size(); ++i) {
            String name = (String) BRISTOL_TYPES.get(i);
            NamedToggle toggle = new NamedToggle(name, "", false);
            // Highlights the toggle that matches the stored type. For example, intensity 4 gives i
            // == 3, which is "Type 4". Any intensity outside 1..7 highlights no row.
            if (i == entry.intensity - 1)
                toggle.index = this.getResources().getColor(R.color.cell_highlight);
            else
                toggle.index = 0;
            rows.add(toggle);
        }

        ConstantText notes = new ConstantText("NOTES");
        this.rows.add(notes);
        StringValue sv = new StringValue(this.event.notes);
        this.rows.add(sv);

        LimitHolder row2 = new LimitHolder();
        this.rows.add(row2);
        // Its id 1001 must match the value that selectIndex tests before opening the delete
        // dialog.
        ScoreSnapshot score2 = new ScoreSnapshot(1001, "DELETE", this.getResources().getColor(R.color.button_red), -1);
        this.rows.add(score2);
        LimitHolder row3 = new LimitHolder(10);
        this.rows.add(row3);


        // The middle group follows the Bristol list length, so the groups come to {2, 7, 1} with
        // the list above.
        int[] groupSizes = new int[]{2, BRISTOL_TYPES.size(), 1};
        this.rowAdapter = new RowAdapter(this.getActivity(),
                this, this.rows, groupSizes);
        LinearLayout layout = new LinearLayout(this.getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
        layout.setPadding(0, 10, 0, 10);
        // A ScrollView can host only one direct child, so the old layout must go before the new
        // one is added.
        this.scrollView.removeAllViews();
        this.scrollView.addView(layout);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-2, -2);
        params.addRule(10);
        for (int i = 0; i < rowAdapter.getCount(); ++i) {
            View view = this.rowAdapter.getView(i);
            // Each view's id is its row index, so row i can refer to row i - 1 by id.
            view.setId(i);
            // Each row goes below the previous one
            if (i > 0)
                params.addRule(3, i - 1);
            layout.addView(view, params);
            // All rows share one click listener, created in onCreateView before the first refresh.
            view.setOnClickListener(this.rowClickListener);
        }

        this.scrollView.invalidate();
    }

    public void onResume() {
        super.onResume();
        ((MySymptomsActivity) this.getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) this.getActivity()).getSupportActionBar().setTitle("Bowel Movement");
    }

    public void onStart() {
        super.onStart();
    }

    /**
     * Keeps the time of day and replaces only the year, month and day. monthOfYear is zero-based,
     * like Calendar.MONTH, so it passes straight through; picking March gives 2.
     */
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        GregorianCalendar calendar = (GregorianCalendar) GregorianCalendar.getInstance();
        calendar.setTime(this.event.date);
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, monthOfYear);
        calendar.set(Calendar.DATE, dayOfMonth);
        this.event.date = calendar.getTime();
        this.refreshRows();
    }

    /**
     * Keeps the date, seconds and milliseconds and replaces only the hour and minute. The rows are
     * refreshed even when updateTime is false.
     */
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        if (this.updateTime) {
            GregorianCalendar calendar = (GregorianCalendar) GregorianCalendar.getInstance();
            calendar.setTime(this.event.date);
            calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            calendar.set(Calendar.MINUTE, minute);
            this.event.date = calendar.getTime();
        }

        this.refreshRows();
    }

    public void selectValue(String value) {

    }

    public void updateField(String field, String value) {

    }

    public boolean hasValue(String value) {
        return false;
    }

    public boolean isDuplicate(String value) {
        return false;
    }

    public void selectBrand(String value) {

    }

    public void selectIndex(int value) {
        // 1001 is the id of the DELETE button row
        if (value == 1001) {
            this.showDeleteDialog();
        }
    }

    /**
     * TIME_START opens a time picker seeded with the event's current hour and minute under "hours"
     * and "mins". DATE_START passes the event's epoch milliseconds under "date". Both pickers call
     * back into this fragment. Any other action does nothing.
     */
    public void triggerAction(DialogAction action) {
        if (action == DialogAction.TIME_START) {
            this.updateTime = true;
            FragmentTransaction transaction = this.getFragmentManager().beginTransaction();
            TimePickerFragment fragment = new TimePickerFragment();
            GregorianCalendar calendar = (GregorianCalendar) GregorianCalendar.getInstance();
            calendar.setTime(this.event.date);
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int mins = calendar.get(Calendar.MINUTE);
            Bundle args = new Bundle();
            args.putInt("hours", hour);
            args.putInt("mins", mins);
            fragment.setArguments(args);
            fragment.setTimeSetListener(this);
            fragment.show(transaction, "dialog");
        } else if (action == DialogAction.DATE_START) {
            FragmentTransaction transaction = this.getFragmentManager().beginTransaction();
            DatePickerFragment fragment = new DatePickerFragment();
            Bundle args = new Bundle();
            args.putLong("date", this.event.date.getTime());
            fragment.setArguments(args);
            fragment.setDateListener(this);
            fragment.show(transaction, "dialog");
        }
    }

    /**
     * Whatever the source, the new text replaces the notes in memory; it reaches the database only
     * through saveEntry.
     */
    public void onValue(Object source, String newValue) {
        this.event.notes = newValue;
    }

    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    public void onItemSelected(AdapterView parent, View view, int position, long id) {

    }

    public void onNothingSelected(AdapterView parent) {

    }

    /**
     * Stamps lastModified with the current time and resets revision to 0. In VIEW mode it writes
     * the event and updates the existing detail row. In CREATE mode it inserts the event first,
     * because the new event id is needed by the detail row. It requests a sync even if mode
     * matches neither branch.
     */
    public void saveEntry() {
        this.event.lastModified = new Date();
        this.event.revision = 0;

        if (this.mode == EditMode.VIEW) {
            this.eventStore.insertInTransaction(this.event);
            this.entryStore.updateReactionInTransaction(this.entry);
        } else if (this.mode == EditMode.CREATE) {
            this.event.id = this.eventStore.insertEvent(this.event);
            // The id returned by the event insert is copied into the detail's createdAt before the
            // detail is inserted.
            this.entry.createdAt = this.event.id;
            this.entryStore.insertReactionInTransaction(this.entry);
        }

        MySymptomsApplication.getInstance().requestSync();
    }

    /**
     * The event is set directly on the new fragment, and onCreate reads event.id, so this must be
     * the way the fragment is created.
     */
    public static final BowelEventFragment newInstance(Reaction event) {
        BowelEventFragment fragment = new BowelEventFragment();
        fragment.event = event;
        return fragment;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        MySymptomsActivity activity = (MySymptomsActivity) this.getActivity();
        // Done saves first, then hides the keyboard and pops to the root. Cancel writes nothing to
        // the database.
        if (item.getItemId() == R.id.done) {
            this.saveEntry();
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // getCurrentFocus returns null when no view has focus, and then there is no window
            // token to hide the keyboard from.
            if (activity.getCurrentFocus() != null)
                imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            activity.popBackStackTo(0);
            return true;
        } else if (item.getItemId() == R.id.cancel) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (activity.getCurrentFocus() != null)
                imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            activity.hideKeyboardAndPop();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setHasOptionsMenu(true);
        database = DatabaseUpgrader.database;


        // Load the existing detail for this event, or prepare a new one
        if (this.needsInit) {
            IngestedRef accessor = SessionManager.createSessionStore();
            this.entryStore = new ReactionDao(this.database, accessor);
            this.eventStore = new ReactionEventDao(this.database, accessor);
            this.symptomStore = new ReactionEventTypeDao(this.database, accessor);
            // This lookup filters by event id only, while deleteEntry also filters by user.
            String where = "reactionevent_id=" + this.event.id;
            ArrayList entries = this.entryStore.queryReactions(where);
            if (entries.size() > 0) {
                // If several detail rows match, only the first is edited.
                this.entry = (ReactionDetail) entries.get(0);
                this.mode = EditMode.VIEW;
            } else {
                where = "name=\"Bowel Movement\" AND user_id=" + SessionManager.getInstance().getSession().id;
                ArrayList items = this.symptomStore.findWhere(where);
                IngestedEntry setting = (IngestedEntry) items.get(0);
                this.entry = new ReactionDetail(-1, 0, 0, this.event.id, setting.id, SessionManager.getInstance().getSession().id);
                this.mode = EditMode.CREATE;
            }
            this.needsInit = false;
        }
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clears any items already in the menu, so only this screen's menu shows.
        menu.clear();
        inflater.inflate(R.menu.menu_symptom_event, menu);
    }

    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.screen_scrollview, container, false);
        this.scrollView = (ScrollView) this.rootView.findViewById(R.id.scrollView);
        trackScreen("BowelFragment");
        // Must be created before refreshRows, which attaches it to every row view.
        this.rowClickListener = new ItemClickListener(this);
        refreshRows();
        return rootView;
    }

}
