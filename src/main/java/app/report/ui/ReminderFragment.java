/*
 * Shows the current session's reminders as a list and opens the edit screen for a new or tapped
 * reminder. onCreate takes the shared database, onCreateView inflates the list layout, and onStart
 * reloads the reminders field from the session before rebuilding the rows, so clicks index the
 * same array the rows were built from. Each open hands that JSONArray, the chosen index and the
 * highest notification id to the edit screen. The remaining interface callbacks are left empty.
 */
package app.report.ui;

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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;

import app.db.DatabaseUpgrader;
import app.diary.ScreenFragment;
import app.diary.ui.DialogAction;
import app.diary.ui.EventCallbacks;
import app.diary.ui.ItemPickListener;
import app.diary.ui.RowAdapter2;
import app.model.UserSettings;

import com.mhs.mysymptoms.R;
import com.teldanex.mysymptoms.MySymptomsActivity;
import com.teldanex.mysymptoms.SessionManager;
import com.teldanex.mysymptomsbase.rows.ConstantText;
import com.teldanex.mysymptomsbase.rows.IconTextRow;
import com.teldanex.mysymptomsbase.rows.ReadOnlyName;
import com.teldanex.mysymptomsbase.uihelper.IconResolver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the reminders kept under "reminders" in the session's userAttribs JSON. The add button
 * opens a new reminder, a tap on a row edits that reminder; both are saved and scheduled by
 * ReminderFragment2.
 */
public class ReminderFragment extends ScreenFragment implements EventCallbacks, AdapterView.OnItemSelectedListener, SeekBar.OnSeekBarChangeListener, ItemPickListener, AdapterView.OnItemClickListener {

    private View rootView;
    private ListView listView;
    /**
     * Taken from DatabaseUpgrader in onCreate; here it is used only to look up the clock icon.
     */
    private SQLiteDatabase database;
    /**
     * Replaced by loadReminders on each start; openReminder passes this same array object to the
     * edit screen.
     */
    private JSONArray reminders;

    /**
     * Reads the reminders from the session; an absent or malformed array gives an empty list.
     */
    private void loadReminders() {
        UserSettings settings = SessionManager.getInstance().getSession();
        // Reset before parsing so a missing key or a parse failure does not leave the previous
        // start's list in place.
        this.reminders = new JSONArray();
        try {
            JSONObject userAttribs = new JSONObject(settings.userAttribs);
            if (userAttribs.has("reminders")) {
                this.reminders = userAttribs.getJSONArray("reminders");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The highest notification id in use; a new reminder takes the next one.
     */
    private int lastNotificationId() {
        // Entries that are not objects or have no notificationId count as 0; for example, ids 3, 7
        // and a missing one give 7, and an empty list gives 0.
        int last = 0;
        for (int i = 0; i < this.reminders.length(); i++) {
            JSONObject reminder = this.reminders.optJSONObject(i);
            if (reminder != null) {
                last = Math.max(last, reminder.optInt("notificationId", 0));
            }
        }
        return last;
    }

    /**
     * Row 0 is the header, so the reminder at index i sits at position i + 1.
     */
    private void populateList() {
        ArrayList items = new ArrayList();
        items.add(new ConstantText("REMINDERS"));

        // Follows the device's 12 or 24 hour setting, so a time of 14:05 shows as 14:05 or 2:05
        // PM.
        SimpleDateFormat sdf;
        if (DateFormat.is24HourFormat(getActivity())) {
            sdf = new SimpleDateFormat("HH:mm");
        } else {
            sdf = new SimpleDateFormat("h:mm a");
        }
        int clockIcon = new IconResolver(this.database).iconForName("Clock");
        for (int i = 0; i < this.reminders.length(); i++) {
            JSONObject reminder = this.reminders.optJSONObject(i);
            if (reminder == null) {
                continue;
            }
            // timeOfDay is read as epoch milliseconds and formatted in the default time zone; a
            // missing value gives 0, which shows the epoch's clock time in that zone.
            String time = sdf.format(new Date(reminder.optLong("timeOfDay")));
            String text = time + "  " + reminder.optString("eventName");
            items.add(new IconTextRow("-1", clockIcon, text, null, false, true, -1));
        }
        // The hint appears only when the array is empty; an array holding only non-object entries
        // shows neither rows nor the hint.
        if (this.reminders.length() == 0) {
            items.add(new ReadOnlyName("No reminders yet. Tap + to remind you to log an entry when you have yet to log it."));
        }

        // A new adapter is built on each call rather than the old one being updated.
        this.listView.setAdapter(new RowAdapter2(getActivity(), this, items, new int[]{4}));
    }

    /**
     * For a new reminder the index is one past the last; the host activity must be a
     * MySymptomsActivity or the cast throws.
     */
    private void openReminder(FileAccessMode mode, int index) {
        ((MySymptomsActivity) getActivity()).pushFragmentAnimated(
                ReminderFragment2.newInstance(mode, this.reminders, index, lastNotificationId(), true), true);
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MySymptomsActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((MySymptomsActivity) getActivity()).getSupportActionBar().setTitle("Reminders");
    }

    @Override
    public void onStart() {
        super.onStart();
        ((ImageView) this.rootView.findViewById(R.id.infoButton)).setVisibility(View.GONE);
        // Read again on each start so a reminder saved by the edit screen shows on return.
        loadReminders();
        // Set after the reload so a click always reaches the freshly loaded array.
        this.listView.setOnItemClickListener(this);
        populateList();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        this.database = DatabaseUpgrader.database;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.screen_list, container, false);
        trackScreen("ReminderFragment");
        this.listView = (ListView) this.rootView.findViewById(R.id.sl_list);
        return this.rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing first keeps only this screen's items in the menu.
        menu.clear();
        inflater.inflate(R.menu.menu_reminders, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_reminders_add) {
            // With three reminders the new one gets index 3.
            openReminder(FileAccessMode.CREATE, this.reminders.length());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Removes the header row: position 1 is index 0. The header, and the hint row at position
        // 1 when the list is empty, fall outside the range and do nothing.
        int index = position - 1;
        if (index >= 0 && index < this.reminders.length()) {
            openReminder(FileAccessMode.VIEW, index);
        }
    }

    /**
     * This callback and those below it have no effect on this screen.
     */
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
        // Reports that no value is held.
        return false;
    }

    @Override
    public void selectIndex(int value) {
    }

    @Override
    public boolean isDuplicate(String value) {
        // No value counts as a duplicate here.
        return false;
    }

    @Override
    public void selectBrand(String value) {
    }

    /**
     * Selection changes are ignored.
     */
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long j) {
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }

    /**
     * Seek bar movement is ignored.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
