/*
 * Lets the user create, copy or edit one reaction event. The event is either a list of symptoms
 * with intensity sliders or a single Energy or Sleep Quality rating, with a start, an end, an
 * optional duration and notes. loadSymptoms reads the types and the stored reactions, and
 * refreshRows turns the current state into row models and views. The slider and picker callbacks
 * edit the shared fields reactionEvent.date, endTime, duration, hasDuration and reactions, then
 * redraw. newInstance must set mode and the event before onCreate creates the DAOs and marks
 * duration unknown; onCreateView and onResume then load and draw. Done calls saveEvent, which
 * writes the event, replaces its reactions and returns to the root screen.
 */
package app.camera;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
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
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import app.db.DatabaseUpgrader;
import app.db.dao.ReactionDao;
import app.db.dao.ReactionEventDao;
import app.db.dao.ReactionEventTypeDao;
import app.model.IngestedEntry;
import app.model.IngestedRef;
import app.model.Reaction;
import app.model.ReactionDetail;
import app.diary.ScreenFragment;
import app.diary.ui.DialogAction;
import app.diary.ui.EventCallbacks;
import app.diary.ui.ItemPickListener;
import app.diary.ui.RowAdapter;

import com.mhs.mysymptoms.R;
import com.teldanex.mysymptoms.MySymptomsActivity;
import com.teldanex.mysymptoms.MySymptomsApplication;
import com.teldanex.mysymptoms.SessionManager;
import com.teldanex.mysymptomsbase.rows.ConstantText;
import com.teldanex.mysymptomsbase.rows.LimitHolder;
import com.teldanex.mysymptomsbase.rows.MaterialTimeDateRow;
import com.teldanex.mysymptomsbase.rows.IconTextRow;
import com.teldanex.mysymptomsbase.rows.OrderedList;
import com.teldanex.mysymptomsbase.rows.ScoreRecord;
import com.teldanex.mysymptomsbase.rows.ScoreSnapshot;
import com.teldanex.mysymptomsbase.rows.StringValue;
import com.teldanex.mysymptomsbase.rows.SymptomIconTextRow;
import com.teldanex.mysymptomsbase.rows.SymptomRow;
import com.teldanex.mysymptomsbase.uihelper.IconResolver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;

/**
 * Acts as its own listener for the row adapter, the intensity sliders and the date and time
 * pickers, so every edit lands in the fields below and is redrawn by refreshRows.
 */
public class ReactionEventFragment extends ScreenFragment implements EventCallbacks, SeekBar.OnSeekBarChangeListener, AdapterView.OnItemSelectedListener, ItemPickListener, DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {
    /**
     * True when the event has an end separate from its start; it controls whether the Duration and
     * End rows are drawn. onCreateView sets it, selectIndex toggles it, and refreshRows forces it
     * true when a stored duration is above zero.
     */
    boolean hasDuration;
    /**
     * selectIndex sets this to 2 when a toggle turns the duration on and to 0 when it turns it
     * off.
     */
    int durationToggleState = 0;
    /**
     * IngestedEntry types shown as slider rows, in the order loadSymptoms returns them;
     * refreshRows builds one SymptomRow per entry.
     */
    ArrayList symptoms;
    private Reaction reactionEvent;
    /**
     * Working set of ReactionDetail objects, one per symptom with an intensity above zero.
     * loadSymptoms fills it from the database, onProgressChanged adds and removes entries, and
     * saveEvent writes it out; an empty list blocks saving.
     */
    private ArrayList reactions;
    /**
     * End of the event. refreshRows recomputes it as start plus duration, and the picker callbacks
     * move it.
     */
    private Date endTime = null;
    /**
     * refreshRows sets this once an Energy or Sleep Quality entry is listed; it hides the
     * add-symptoms row and selects the rating wording in saveEvent's toast.
     */
    private boolean isRatingEvent = false;
    private String trackableName;
    /**
     * Set only by newInstance. VIEW is an existing event; CREATE and COPY insert a new event and
     * get no delete button.
     */
    private EditMode mode;
    /**
     * Lets onCreate build the DAOs and reset duration only the first time it runs on this
     * instance.
     */
    private boolean needsInit = true;
    /**
     * Length of the event in whole minutes. -1 means not yet known and makes refreshRows read it
     * from the stored reactions; on save it is copied into each reaction's eventId.
     */
    private long duration;
    private ReactionEventDao reactionEventDao;
    private ReactionDao reactionDao;
    private SQLiteDatabase database;
    /**
     * Together with editingEnd this routes onTimeSet: editingStart alone picks the start branch,
     * both flags pick the end branch, and editingStart false picks the duration branch.
     */
    private boolean editingStart = true;
    private boolean editingEnd = false;
    private View rootView;      //root view for fragment
    private ScrollView scrollView;      //scrollview
    private MaterialTimeDateRow startRow;
    private MaterialTimeDateRow endRow;
    private MaterialTimeDateRow durationRow;
    private View.OnClickListener rowClickListener;
    private RowAdapter rowAdapter;
    /**
     * Field the last picker edit targeted; refreshRows highlights the matching row.
     */
    private TimeEditField activeTimeField;
    /**
     * Field that was active before the current one. onTimeSet uses it to decide whether the
     * duration or the opposite time is held fixed.
     */
    private TimeEditField previousTimeField;
    /**
     * Row models for the current screen, rebuilt on every refreshRows; onProgressChanged updates
     * SymptomRow intensities in place.
     */
    ArrayList rows;

    /**
     * Writes the event and its reactions, then stamps the duration on every stored reaction and
     * returns to the root screen. Nothing is written when no symptom has an intensity.
     */
    private void saveEvent() {
        // The timestamp and the revision reset change the event in memory even when the empty
        // check below returns early.
        reactionEvent.lastModified = new Date();
        reactionEvent.revision = 0;
        // An empty reactions list means every slider is at zero. For rating events, Sleep Quality
        // gets its own message and any other name gets the energy one.
        if (reactions.size() == 0) {
            if (isRatingEvent) {
                if (trackableName.equalsIgnoreCase("Sleep Quality")) {
                    Toast.makeText(getActivity(), "Please set the sleep quality", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getActivity(), "Please set the energy level", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(getActivity(), "Please set the intensity of one or more symptoms", Toast.LENGTH_SHORT).show();
            }
            return;
        }

        // An existing event is rewritten, then all its reaction rows are deleted so that the loop
        // below can insert the current list without leaving old ones behind.
        if (mode == EditMode.VIEW) {
            reactionEventDao.insertInTransaction(reactionEvent);
            String deleteSQL = "DELETE FROM reaction WHERE reactionevent_id=" + reactionEvent.id;
            // If execSQL throws, the exception is only printed. endTransaction without
            // setTransactionSuccessful rolls the delete back, and saving continues.
            try {
                database.beginTransaction();
                database.execSQL(deleteSQL);
                database.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                database.endTransaction();
            }

        } else if (mode == EditMode.CREATE || mode == EditMode.COPY) {
            // New and copied events get a fresh id from the insert, and that id must exist before
            // the reactions are linked to it below.
            reactionEvent.id = reactionEventDao.insertEvent(reactionEvent);
        }


        // Each reaction gets the event id in its createdAt field and is inserted.
        Iterator iter = reactions.iterator();
        while (iter.hasNext()) {
            ReactionDetail reaction = (ReactionDetail) iter.next();
            reaction.createdAt = reactionEvent.id;
            ReactionEventTypeDao reactionEventDao = new ReactionEventTypeDao(database, SessionManager.createSessionStore());
            IngestedEntry reactionEventType = reactionEventDao.findActiveById(reaction.symptomId);
            reactionDao.insertReactionInTransaction(reaction);
        }

        // Reads the reactions back by event id; this local list shadows the field. Each stored row
        // then takes the duration in minutes in its eventId, which is where refreshRows later
        // reads it from. For example, a 90 minute event stores 90 on every reaction.
        String sWhere = "reactionevent_id=" + reactionEvent.id;
        ArrayList reactions = reactionDao.queryReactions(sWhere);
        if (reactions.size() > 0) {
            for (int i = 0; i < reactions.size(); i++) {
                ReactionDetail reaction = (ReactionDetail) reactions.get(i);
                reaction.eventId = duration;
                reactionDao.updateReactionInTransaction(reaction);
            }
            MySymptomsApplication.getInstance().requestSync();

            // The interstitial is offered only for a new event while the application-wide
            // sessionStarted flag is false.
            if (!MySymptomsApplication.sessionStarted && mode == EditMode.CREATE) {
                MySymptomsActivity mySymptomsActivity = (MySymptomsActivity) getActivity();
                mySymptomsActivity.maybeShowInterstitial();
            }

            // The screen is left only when stored reactions were found.
            MySymptomsActivity mySymptomsActivity = (MySymptomsActivity) getActivity();
            mySymptomsActivity.popBackStackTo(0);
        } else {
            // With no stored reactions, sync is still requested but the screen stays open.
            MySymptomsApplication.getInstance().requestSync();
        }
    }

    /**
     * The dialog is not cancelable, so back or an outside tap cannot dismiss it; both button
     * listeners receive this fragment.
     */
    private void confirmDelete() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Delete Event");
        builder.setMessage("Are you sure you want to delete this event?").setCancelable(false)
                .setPositiveButton("Yes", new ConfirmClickListener(this))
                .setNegativeButton("No", new CancelDialogListener(this));

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Deletion is a soft delete: deleted is set and the event is written, then saveEvent runs
     * and rewrites the reactions. If no symptom has an intensity, saveEvent only shows its toast,
     * and the screen still closes here.
     */
    final void deleteEvent() {
        reactionEvent.deleted = true;
        reactionEventDao.insertInTransaction(reactionEvent);
        saveEvent();
        MySymptomsActivity mySymptomsActivity = (MySymptomsActivity) getActivity();
        mySymptomsActivity.popBackStackTo(0);
    }

    /**
     * Reloads reactions for this event from the database, replacing the in-memory list, and
     * returns the types to show. With no reactions and no trackableName it returns the user's
     * active, unarchived, undeleted symptoms ordered by position. With no reactions and a name it
     * returns the non-symptom type of that name. With exactly one reaction whose type is named
     * Energy or Sleep Quality it adopts that name and loads that type. Anything else gives the
     * symptom list.
     */
    private ArrayList loadSymptoms() {
        String sWhere = "reactionevent_id=" + reactionEvent.id;
        reactions = reactionDao.queryReactions(sWhere);
        ArrayList results = null;
        ReactionEventTypeDao symDAO = new ReactionEventTypeDao(database, SessionManager.createSessionStore());
        if (reactions.size() == 0) {
            if (trackableName == null) {
                results = symDAO.findWhere("user_id=" + SessionManager.getInstance().getSession().id + " AND isarchived=0 AND issymptom=1 AND deleted=0 ORDER BY position");
            } else {
                // trackableName is placed between double quotes in the WHERE text, and issymptom =
                // 0 selects rating types rather than symptoms.
                results = symDAO.findWhere("user_id=" + SessionManager.getInstance().getSession().id + " AND name=\"" + trackableName + "\" AND issymptom = " + 0);
            }
        } else {
            if (reactions.size() == 1) {
                IngestedEntry reactionEventType = symDAO.findActiveById(((ReactionDetail) reactions.get(0)).symptomId);
                // Only the names Energy and Sleep Quality, in any case, count as ratings. A single
                // reaction of any other type, or a type not found, falls back to the symptom list.
                if (reactionEventType != null && reactionEventType.name != null && (reactionEventType.name.equalsIgnoreCase("Energy") || reactionEventType.name.equalsIgnoreCase("Sleep Quality"))) {
                    trackableName = reactionEventType.name;
                    results = symDAO.findWhere("user_id=" + SessionManager.getInstance().getSession().id + " AND name=\"" + trackableName + "\" AND issymptom = " + 0);
                } else {
                    results = symDAO.findWhere("user_id=" + SessionManager.getInstance().getSession().id + " AND isarchived=0 AND issymptom=1 AND deleted=0 ORDER BY position");
                }
            } else {
                results = symDAO.findWhere("user_id=" + SessionManager.getInstance().getSession().id + " AND isarchived=0 AND issymptom=1 AND deleted=0 ORDER BY position");
            }
        }
        return results;
    }

    /**
     * Clearing editingStart sends the next onTimeSet into its duration branch, where the picked
     * hours and minutes become the new duration. The picker is seeded with the current duration.
     */
    final void showDurationPicker() {
        editingStart = false;
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        DurationPickerFragment dur = DurationPickerFragment.newInstance(this, "Duration", duration);
        dur.show(ft, "dialog");
    }

    /**
     * No-op; triggerAction calls it before a date pick.
     */
    private void clearPendingPicker() {

    }

    /**
     * No-op hook that the picker callbacks call after refreshRows.
     */
    private void onDateTimeChanged() {

    }

    /**
     * Rebuilds the whole screen from the current state. It formats start and end, resolves
     * duration, and lays out the rows top to bottom: spacer, header, Start, then Duration, End and
     * Remove or else Add Duration, the sliders, the add-symptoms row for non-rating events, notes,
     * and delete for existing events. It then inflates every row into a fresh layout. It also sets
     * the action bar title and may change hasDuration and isRatingEvent.
     */
    private void refreshRows() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEE dd MMM yyyy");
        String startDate = simpleDateFormat.format(reactionEvent.date);
        SimpleDateFormat timeFormat;
        // The time format follows the device's 12 or 24 hour setting, for example 14:05 versus
        // 2:05 PM.
        if (DateFormat.is24HourFormat(getActivity())) {
            timeFormat = new SimpleDateFormat("HH:mm");
        } else {
            timeFormat = new SimpleDateFormat("h:mm a");
        }
        String startTime = timeFormat.format(reactionEvent.date);


        rows = new ArrayList();

        IconTextRow symptomsHeaderRow;
        IconResolver ir = new IconResolver(database);

        LimitHolder gapRow = new LimitHolder(5);
        rows.add(gapRow);

        ArrayList symptomRows = new ArrayList();
        // The header starts as a generic Symptoms row; the loop below retitles it and swaps its
        // icon for a rating event.
        symptomsHeaderRow = new IconTextRow("", ir.iconForName("Symptoms"), "Symptoms", null, false, true, -1);
        symptomsHeaderRow.backgroundColor = -1;

        symptomRows.add(symptomsHeaderRow);

        OrderedList symptomsHeader = new OrderedList(-1, symptomRows, 0);
        rows.add(symptomsHeader);


        int clockIconId = ir.iconForName("clock");
        // The last argument highlights the row when it matches activeTimeField; the Duration and
        // End rows below do the same.
        startRow = new MaterialTimeDateRow(clockIconId, "Start", startTime, startDate, symptomsHeaderRow.backgroundColor, activeTimeField == TimeEditField.STARTTIME);
        rows.add(startRow);

        // Duration not known yet: take it from the saved reactions, else use the default
        if (duration == -1) {
            String sWhere = "reactionevent_id=" + reactionEvent.id;
            ArrayList reactions = reactionDao.queryReactions(sWhere);
            if (reactions.size() > 0) {
                ReactionDetail reactionDetail = (ReactionDetail) reactions.get(0);
                // The stored duration is read from eventId of the first reaction. A positive value
                // also turns hasDuration on, so an edited event reopens with its End row.
                duration = reactionDetail.eventId;
                if (duration > 0) {
                    hasDuration = true;
                }
            } else {
                if (trackableName != null && trackableName.equalsIgnoreCase("Sleep Quality")) {
                    // A new Sleep Quality entry defaults to 8 hours, that is 480 minutes.
                    duration = 8 * 60;
                } else {
                    duration = 0;
                }
            }
        }
        // For example, 135 minutes gives "2 hrs 15 mins" and 0 gives "0 hrs 0 mins".
        String durationStr = (int) (duration / 60) + " hrs " + (int) (duration % 60) + " mins";

        // endTime is recomputed as start plus duration on every refresh. For example, a 22:30
        // start with 480 minutes ends at 06:30, and the end date string shows the next day.
        GregorianCalendar durationEnd = (GregorianCalendar) GregorianCalendar.getInstance();
        durationEnd.setTime(reactionEvent.date);
        durationEnd.add(GregorianCalendar.MINUTE, (int) duration);
        endTime = durationEnd.getTime();
        String endDate = simpleDateFormat.format(endTime);
        String endTimeString = timeFormat.format(endTime);

        if (hasDuration) {
            int clockDurationId = ir.iconForName("clock_duration");
            durationRow = new MaterialTimeDateRow(clockDurationId, "Duration", durationStr, null, symptomsHeaderRow.backgroundColor, activeTimeField == TimeEditField.DURATION);
            rows.add(durationRow);

            int clockEndId = ir.iconForName("clock_end");
            endRow = new MaterialTimeDateRow(clockEndId, "End", endTimeString, endDate, symptomsHeaderRow.backgroundColor, activeTimeField == TimeEditField.ENDTIME);
            rows.add(endRow);

            // Sleep Quality always has a duration, so it gets neither button. Both buttons carry
            // code 1004, which selectIndex treats as a toggle.
            if ((trackableName == null || !trackableName.equalsIgnoreCase("Sleep Quality"))) {
                int color = getResources().getColor(R.color.transparent);
                ScoreRecord removeDuration = new ScoreRecord(1004, "Remove Duration", color, Color.DKGRAY);
                rows.add(removeDuration);
            }
        } else {
            if ((trackableName == null || !trackableName.equalsIgnoreCase("Sleep Quality"))) {
                int color = getResources().getColor(R.color.transparent);
                ScoreRecord addDuration = new ScoreRecord(1004, "Add Duration", color, Color.DKGRAY);
                rows.add(addDuration);
            }
        }

        LimitHolder gap = new LimitHolder(20);
        rows.add(gap);

        // Once a Sleep Quality entry is seen this stays true for the rest of the loop.
        boolean isSleepEvent = false;

        for (int i = 0; i < symptoms.size(); i++) {
            IngestedEntry symptom = (IngestedEntry) symptoms.get(i);


            int intensity = 0;

            // Uses the reactions field, because the list read in the duration block above belonged
            // to that block only. A symptom with no matching reaction shows intensity 0.
            Iterator iterR = reactions.iterator();

            ReactionDetail reaction = null;

            while (iterR.hasNext()) {
                reaction = (ReactionDetail) iterR.next();
                if (reaction.symptomId == symptom.id) {
                    intensity = reaction.intensity;
                    break;
                }
                // Reset so that a loop ending without a match leaves no earlier reaction behind.
                reaction = null;
            }

            if (symptom != null && symptom.name != null && symptom.name.equalsIgnoreCase("Sleep Quality")) {
                isSleepEvent = true;
            }
            if (isSleepEvent && durationRow != null) {

                String durationString = (int) (duration / 60) + " hrs " + (int) (duration % 60) + " mins";
                durationRow.time = durationString;
            }

            // The title is set on every pass, so with several entries the last one decides it. An
            // Energy or Sleep Quality entry also gives the header row its name and icon.
            if (symptom != null && symptom.name != null && (symptom.name.equalsIgnoreCase("Sleep Quality") || symptom.name.equalsIgnoreCase("Energy"))) {
                isRatingEvent = true;
                AppCompatActivity activity = (AppCompatActivity) getActivity();
                activity.getSupportActionBar().setTitle(symptom.name);
                symptomsHeaderRow.text = symptom.name;
                symptomsHeaderRow.iconRes = ir.iconForName(symptom.name);
            } else {
                AppCompatActivity activity = (AppCompatActivity) getActivity();
                activity.getSupportActionBar().setTitle("Symptoms");
            }

            String lowString = "LOW";
            String highString = "HIGH";

            // Sleep Quality sliders run from POOR to GOOD; all other sliders run from LOW to HIGH.
            if (symptom != null && symptom.name != null && symptom.name.equalsIgnoreCase("Sleep Quality")) {
                lowString = "POOR";
                highString = "GOOD";
            }

            SymptomRow symptomRow = new SymptomRow(symptom.id, symptom.name, intensity, lowString, highString);
            rows.add(symptomRow);
        }

        if (!isRatingEvent) {
            int addIcon = ir.iconForName("green_plus");
            SymptomIconTextRow symptomIconTextRow = new SymptomIconTextRow("-1", addIcon, "Add / manage symptoms...", null, false, true, -1);
            rows.add(symptomIconTextRow);
        }

        ConstantText notesText = new ConstantText("NOTES");
        rows.add(notesText);

        StringValue stringValue = new StringValue(reactionEvent.notes);
        rows.add(stringValue);

        // The delete button, code 1001, appears only for events that already exist.
        if (mode != EditMode.CREATE && mode != EditMode.COPY) {

            LimitHolder gapDelete = new LimitHolder();
            rows.add(gapDelete);

            ScoreSnapshot scoreSnapshot = new ScoreSnapshot(1001, "DELETE", getResources().getColor(R.color.button_red), Color.WHITE);
            rows.add(scoreSnapshot);
        }

        LimitHolder gapEnd = new LimitHolder(20);
        rows.add(gapEnd);

        // Draw the rows in a scroll view on-screen
        int[] preFill;
        preFill = new int[]{2, symptoms.size() + 1, 1, 1};
        //Check if the rowAdapter is not null if not unset and null the instance
        if(rowAdapter!=null){
            rowAdapter =  null;
        }
        // A new adapter is made on every refresh and bound to this fragment for its callbacks.
        rowAdapter = new RowAdapter(getActivity(), this, rows, preFill);

        LinearLayout linearLayout = new LinearLayout(getActivity());
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        linearLayout.setPadding(0, 10, 0, 10);

        // The old row views are dropped and every row is inflated again, so the cost of a refresh
        // grows with the number of rows.
        scrollView.removeAllViews();
        scrollView.addView(linearLayout);

        RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        int count = rowAdapter.getCount();

        for (int i = 0; i < count; i++) {
            View rowView = rowAdapter.getView(i);
            // Each row view takes its index as its view id, and all rows share rowClickListener.
            rowView.setId(i);
            if (i > 0) {
                layoutParam.addRule(RelativeLayout.BELOW, i - 1);
            }
            linearLayout.addView(rowView, layoutParam);
            rowView.setOnClickListener(rowClickListener);
        }
        scrollView.invalidate();
    }

    @Override
    public void onResume() {
        super.onResume();
        MySymptomsActivity activity = (MySymptomsActivity) getActivity();
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Loading needs a session because the queries use the session user's id; without one, the
        // rows built in onCreateView stay. Reloading here replaces reactions, so slider changes
        // that were not saved are dropped.
        if (SessionManager.getInstance().getSession() != null) {
            symptoms = loadSymptoms();
            refreshRows();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onItemSelected(AdapterView parent, View view, int pos, long id) {

    }

    @Override
    public void onNothingSelected(AdapterView parent) {

    }

    /**
     * The date picker gives the year, a 0-based month and the day. The picked date replaces only
     * the date part, keeping the time of day. Duration is then recomputed from the end minus the
     * start. A start moved past the end pushes the end forward, an end moved before the start
     * pulls the start back, and with no duration the end follows the start.
     */
    @Override
    public void onDateSet(DatePicker datePicker, int i, int i1, int i2) {
        if (editingEnd) {      // editing end
            if (activeTimeField != TimeEditField.ENDTIME) {
                // previousTimeField moves only when switching to a different field, so repeated
                // edits of the end keep the field used before them.
                previousTimeField = activeTimeField;
            }
            GregorianCalendar gc = (GregorianCalendar) GregorianCalendar.getInstance();
            gc.setTime(endTime);
            gc.set(Calendar.YEAR, i);
            gc.set(Calendar.MONTH, i1);
            gc.set(Calendar.DAY_OF_MONTH, i2);

            endTime = gc.getTime();
            if (reactionEvent.date.compareTo(endTime) > 0) {
                reactionEvent.date = endTime;
            }
            // Minutes are whole: the millisecond difference is divided by 60000 and truncated. For
            // example, moving the end to the next day at the same clock time as the start gives
            // 1440.
            duration = (int) ((endTime.getTime() - reactionEvent.date.getTime()) / (1000 * 60));

            activeTimeField = TimeEditField.ENDTIME;
        } else {
            if (activeTimeField != TimeEditField.STARTTIME) {
                previousTimeField = activeTimeField;
            }
            GregorianCalendar gc = (GregorianCalendar) GregorianCalendar.getInstance();
            gc.setTime(reactionEvent.date);
            gc.set(Calendar.YEAR, i);
            gc.set(Calendar.MONTH, i1);
            gc.set(Calendar.DAY_OF_MONTH, i2);

            reactionEvent.date = gc.getTime();
            if (!hasDuration) {
                endTime = reactionEvent.date;
                duration = 0;
            } else {
                // Example: the start is 10:00 and the end is 12:00, both on the 3rd. Moving the
                // start to the 4th puts it after the end, so the end becomes the new start and
                // duration is 0.
                if (reactionEvent.date.compareTo(endTime) > 0) {
                    endTime = reactionEvent.date;
                }
                duration = (int) ((endTime.getTime() - reactionEvent.date.getTime()) / (1000 * 60));
            }

            activeTimeField = TimeEditField.STARTTIME;
        }
        refreshRows();
        onDateTimeChanged();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
        // Only user drags count; calls to setProgress from code pass false and are ignored.
        if (b) {
            View parentView = (View) seekBar.getParent();
            TextView textView = (TextView) parentView.findViewById(R.id.rs_textvalue);
            textView.setText("" + i);
            TextView rowIdView = (TextView) parentView.findViewById(R.id.rs_row_id);
            // The symptom type id is read from a hidden text view in the slider row, and
            // Long.parseLong throws if that text is not a number.
            long symptomTypeId = Long.parseLong(rowIdView.getText().toString());
            Iterator it = reactions.iterator();
            ReactionDetail reaction = null;
            // The scan does not stop at a match, so with duplicates the last matching reaction
            // wins.
            while (it.hasNext()) {
                ReactionDetail sym = (ReactionDetail) it.next();
                if (sym.symptomId == symptomTypeId) {
                    reaction = sym;
                }
            }
            TextView name = (TextView) parentView.findViewById(R.id.rs_text);
            if (i > 0) {
                if (reaction == null) {
                    // A new reaction is built from two -1 values, the intensity, the event id, the
                    // type id and the session user's id; saveEvent later sets its createdAt.
                    reaction = new ReactionDetail(-1L, -1L, i, reactionEvent.id, symptomTypeId, SessionManager.getInstance().getSession().id);
                    reactions.add(reaction);
                }
                reaction.intensity = i;
            } else {
                // Dragging to zero drops the reaction, so that symptom is not saved.
                if (reaction != null) {
                    reactions.remove(reaction);
                }
            }

            // Keeps the intensity of the matching SymptomRow in the current row list equal to the
            // slider value.
            for (int ix = 0; ix < rows.size(); ix++) {
                Object o = rows.get(ix);
                if (o instanceof SymptomRow) {
                    SymptomRow sr = (SymptomRow) o;
                    if (sr.id == symptomTypeId) {
                        sr.intensity = i;
                    }
                }
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onTimeSet(TimePicker timePicker, int i, int i1) {
        // editingStart alone edits the start, and both flags edit the end. editingStart false, set
        // by showDurationPicker or a date pick, treats the two values as hours and minutes of
        // duration.
        if (editingStart && !editingEnd) {      // editing start
            if (activeTimeField != TimeEditField.STARTTIME) {
                previousTimeField = activeTimeField;
            }
            GregorianCalendar gc = (GregorianCalendar) GregorianCalendar.getInstance();
            gc.setTime(reactionEvent.date);
            // Only the hour and minute change; the start keeps its date.
            gc.set(GregorianCalendar.HOUR_OF_DAY, i);
            gc.set(GregorianCalendar.MINUTE, i1);
            reactionEvent.date = gc.getTime();
            if (!hasDuration) {     // no duration
                endTime = reactionEvent.date;
                duration = 0;
            } else if (previousTimeField == TimeEditField.DURATION) {
                gc.setTime(reactionEvent.date);
                gc.set(GregorianCalendar.HOUR_OF_DAY, i);
                gc.set(GregorianCalendar.MINUTE, i1);
                gc.add(Calendar.MINUTE, (int) duration);
                endTime = gc.getTime();
            } else if (previousTimeField == TimeEditField.ENDTIME) {
                if (reactionEvent.date.compareTo(endTime) > 0) {
                    endTime = reactionEvent.date;
                }

                duration = (int) ((endTime.getTime() - reactionEvent.date.getTime()) / (1000 * 60));
            } else {
                if (reactionEvent.date.compareTo(endTime) > 0) {
                    endTime = reactionEvent.date;
                }

                duration = (int) ((endTime.getTime() - reactionEvent.date.getTime()) / (1000 * 60));
            }
            activeTimeField = TimeEditField.STARTTIME;
        } else if (editingStart && editingEnd) {        // editing end
            if (activeTimeField != TimeEditField.ENDTIME) {
                previousTimeField = activeTimeField;
            }
            GregorianCalendar gc = (GregorianCalendar) GregorianCalendar.getInstance();
            // The end keeps its own date, so setting 01:00 on an end that falls on the next day
            // keeps that next day.
            gc.setTime(endTime);
            gc.set(GregorianCalendar.HOUR_OF_DAY, i);
            gc.set(GregorianCalendar.MINUTE, i1);
            endTime = gc.getTime();
            // If the duration was edited before, the start moves back. For example, an end of
            // 18:00 and a duration of 90 give a start of 16:30.
            if (previousTimeField == TimeEditField.DURATION) {
                gc.setTime(endTime);
                gc.set(GregorianCalendar.HOUR_OF_DAY, i);
                gc.set(GregorianCalendar.MINUTE, i1);
                gc.add(GregorianCalendar.MINUTE, (int) (-duration));
                reactionEvent.date = gc.getTime();
            } else if (previousTimeField == TimeEditField.STARTTIME) {
                // Otherwise the start is kept unless it now lies after the end; then it is pulled
                // back to the end and the duration becomes 0.
                if (reactionEvent.date.compareTo(endTime) > 0) {
                    reactionEvent.date = endTime;
                }
                duration = (int) ((endTime.getTime() - reactionEvent.date.getTime()) / (1000 * 60));
            } else {
                if (reactionEvent.date.compareTo(endTime) > 0) {
                    reactionEvent.date = endTime;
                }

                duration = (int) ((endTime.getTime() - reactionEvent.date.getTime()) / (1000 * 60));
            }
            activeTimeField = TimeEditField.ENDTIME;
        } else {
            if (activeTimeField != TimeEditField.DURATION) {
                previousTimeField = activeTimeField;
            }
            GregorianCalendar gc = (GregorianCalendar) GregorianCalendar.getInstance();
            // For example, picking 2 and 15 gives 135 minutes.
            duration = (i * 60 + i1);
            // The time edited before is held and the other time moves by the new duration.
            if (previousTimeField == TimeEditField.ENDTIME) {
                gc.setTime(endTime);
                gc.add(GregorianCalendar.MINUTE, (int) (-duration));
                reactionEvent.date = gc.getTime();
            } else if (previousTimeField == TimeEditField.STARTTIME) {
                gc.setTime(reactionEvent.date);
                gc.add(GregorianCalendar.MINUTE, (int) duration);
                endTime = gc.getTime();
            } else {
                // When no time field came before, the new duration is kept, but nothing is redrawn
                // and activeTimeField stays unchanged.
                return;
            }
            activeTimeField = TimeEditField.DURATION;
        }
        refreshRows();
        onDateTimeChanged();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        MySymptomsActivity mySymptomsActivity = (MySymptomsActivity) getActivity();
        // saveEvent itself leaves the screen when reactions were stored. On an empty save the
        // toast shows and the keyboard is still hidden.
        if (item.getItemId() == R.id.done) {
            saveEvent();
            InputMethodManager inputMethodManager = (InputMethodManager) mySymptomsActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (mySymptomsActivity.getCurrentFocus() != null) {
                inputMethodManager.hideSoftInputFromWindow(mySymptomsActivity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
            return true;
        } else if (item.getItemId() == R.id.cancel) {
            InputMethodManager inputMethodManager = (InputMethodManager) mySymptomsActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (mySymptomsActivity.getCurrentFocus() != null) {
                inputMethodManager.hideSoftInputFromWindow(mySymptomsActivity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
            mySymptomsActivity.popBackStackTo(0);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Uses the shared database handle held by DatabaseUpgrader.
        database = DatabaseUpgrader.database;
        // A null trackableName opens the symptom list; a name selects the non-symptom type of that
        // name when the event has no reactions yet.
        trackableName = this.getArguments().getString("SRET_NAME");
        if (needsInit) {
            IngestedRef sessionStore = SessionManager.createSessionStore();
            this.reactionDao = new ReactionDao(database, sessionStore);
            reactionEventDao = new ReactionEventDao(database, sessionStore);
            // -1 is the value that refreshRows replaces with the stored or default duration.
            duration = -1;
            needsInit = false;
        }
    }

    /**
     * Only the name goes into the arguments bundle; mode and the event are assigned directly to
     * the fields of the new instance.
     */
    public static final ReactionEventFragment newInstance(Reaction event, String name, EditMode mode) {
        ReactionEventFragment f = new ReactionEventFragment();
        Bundle bundle = new Bundle(2);
        bundle.putString("SRET_NAME", name);
        f.setArguments(bundle);

        f.mode = mode;
        f.reactionEvent = event;
        return f;
    }

    @Override
    public void selectValue(String id) {

    }

    @Override
    public void selectIndex(int value) {
        // 1001 is the DELETE button's code, and 1003 and 1004 toggle the duration. Turning the
        // duration off collapses the end onto the start with a duration of 0; turning it on keeps
        // the current duration.
        if (value == 1001) {
            confirmDelete();
        } else if (value == 1003 || value == 1004) {
            hasDuration = !hasDuration;
            durationToggleState = 2;
            if (!hasDuration) {
                endTime = reactionEvent.date;
                duration = 0;
                durationToggleState = 0;
            }
            refreshRows();
        }
    }


    @Override
    public void updateField(String s, String s1) {

    }

    @Override
    public boolean hasValue(String s) {
        return false;
    }

    @Override
    public void selectBrand(String s) {

    }

    @Override
    public boolean isDuplicate(String s) {
        return false;
    }

    @Override
    public void triggerAction(DialogAction dialogAction) {
        // Each picker is seeded from the current values and reports back through onTimeSet or
        // onDateSet. editingStart and editingEnd are set first so that those callbacks know which
        // field the answer belongs to.
        if (dialogAction == DialogAction.DURATION) {
            showDurationPicker();
        } else if (dialogAction == DialogAction.TIME_START || dialogAction == DialogAction.TIME_END) {
            editingStart = true;
            editingEnd = false;
            Date initialTime = reactionEvent.date;
            // The end is derived as start plus duration, added as hours and then minutes. For
            // example, 150 minutes adds 2 hours and then 30 minutes.
            if (dialogAction == DialogAction.TIME_END) {
                editingEnd = true;
                GregorianCalendar gc = (GregorianCalendar) GregorianCalendar.getInstance();
                gc.setTime(reactionEvent.date);
                int hoursDurationSeconds = (int) (duration / 60);
                int minsDurationSeconds = (int) (duration % 60);
                gc.add(GregorianCalendar.HOUR, hoursDurationSeconds);
                gc.add(GregorianCalendar.MINUTE, minsDurationSeconds);
                initialTime = gc.getTime();
            }
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            TimePickerFragment time = new TimePickerFragment();
            GregorianCalendar gc = (GregorianCalendar) GregorianCalendar.getInstance();
            gc.setTime(initialTime);
            int h = gc.get(Calendar.HOUR_OF_DAY);
            int m = gc.get(Calendar.MINUTE);
            Bundle bundle = new Bundle();
            // The time picker receives hours in 24-hour form from HOUR_OF_DAY, together with the
            // minutes.
            bundle.putInt("hours", h);
            bundle.putInt("mins", m);
            time.setArguments(bundle);
            time.setTimeSetListener((TimePickerDialog.OnTimeSetListener) this);
            time.show(ft, "dialog");
        } else if (dialogAction == DialogAction.DATE_START || dialogAction == DialogAction.DATE_END) {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            DatePickerFragment date = new DatePickerFragment();
            clearPendingPicker();
            // onDateSet reads only editingEnd, which is true only for the end date.
            editingStart = false;
            editingEnd = false;
            Date initialTime = reactionEvent.date;
            if (dialogAction == DialogAction.DATE_END) {
                editingEnd = true;
                GregorianCalendar gc = (GregorianCalendar) GregorianCalendar.getInstance();
                gc.setTime(reactionEvent.date);
                int hoursDurationSeconds = (int) (duration / 60);
                int minsDurationSeconds = (int) (duration % 60);
                gc.add(GregorianCalendar.HOUR, hoursDurationSeconds);
                gc.add(GregorianCalendar.MINUTE, minsDurationSeconds);
                initialTime = gc.getTime();
            }
            Bundle bundle = new Bundle();
            // The date picker receives the start, or the derived end, as epoch milliseconds.
            bundle.putLong("date", initialTime.getTime());
            date.setArguments(bundle);
            date.setDateListener(this);
            date.show(ft, "dialog");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing first removes items added earlier by the activity or other fragments, so only
        // this screen's menu shows.
        menu.clear();
        inflater.inflate(R.menu.menu_symptom_event, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.screen_scrollview, container, false);
        scrollView = (ScrollView) rootView.findViewById(R.id.scrollView);
        trackScreen("SymptomsFragment");
        ListView listView = (ListView) scrollView.findViewById(R.id.ss_list);
        // Loaded here only the first time; onResume reloads it while a session exists.
        if (symptoms == null) {
            symptoms = loadSymptoms();
        }

        // Existing events open focused on the start, and new and copied ones on the end; this also
        // decides which row refreshRows highlights.
        if (mode == EditMode.VIEW) {
            editingEnd = false;
            activeTimeField = TimeEditField.STARTTIME;
            previousTimeField = TimeEditField.STARTTIME;
        } else {
            editingEnd = true;
            activeTimeField = TimeEditField.ENDTIME;
            previousTimeField = TimeEditField.ENDTIME;

        }
        // Sleep Quality always has a duration. On first creation duration is still -1 here, so
        // hasDuration starts false and refreshRows turns it on if a stored duration is positive.
        if (trackableName != null && trackableName.equalsIgnoreCase("Sleep Quality")) {
            hasDuration = true;
        } else if (duration > 0) {
            hasDuration = true;
        } else {
            hasDuration = false;
        }
        rowClickListener = new NavClickListener(this);
        refreshRows();
        return rootView;
    }

    @Override
    public void onValue(Object sender, String notes) {
        // Notes are kept only in memory until saveEvent writes the event.
        reactionEvent.notes = notes;
    }
}
