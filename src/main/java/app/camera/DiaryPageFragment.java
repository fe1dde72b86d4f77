/*
 * Shows one day of the diary: ingested events and reaction events whose datetime falls in that
 * day, merged and sorted into one list. The selected day is held as local midnight in diaryDate
 * and is changed by the day buttons, swipes, the date picker or the day-move listener; every
 * change ends in reload, which queries both stores again and swaps in a new adapter. The views and
 * stores are built in onCreateView, so reload does nothing until then. A Sync menu item asks for
 * confirmation before anything else happens, and a first-time overlay is shown according to a flag
 * in the user's stored attributes.
 */
package app.camera;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import app.db.DatabaseUpgrader;
import app.db.dao.EventTypeStore;
import app.db.dao.IngestedEventStore;
import app.db.dao.ReactionDao;
import app.db.dao.ReactionEventDao;
import app.db.dao.ReactionEventTypeDao;
import app.diary.ScreenFragment;
import app.diary.ui.DiaryAdapter;
import app.model.IngestedRef;

import com.mhs.mysymptoms.R;
import com.teldanex.mysymptoms.MySymptomsActivity;
import com.teldanex.mysymptoms.MySymptomsApplication;
import com.teldanex.mysymptoms.SessionManager;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The diary page, the first tab: the entries of the selected day, the day before and after by
 * button or swipe, a date picker, the first-time hint, adding an entry and opening one.
 */
public class DiaryPageFragment extends ScreenFragment implements DatePickerDialog.OnDateSetListener {

    /** Moves the page: 1 to the day before, 2 to the day after. */
    public interface DaySelectedListener {
        void onValueSelected(int which);
    }

    public MySymptomsActivity activity;
    public DaySelectedListener valueSelectedListener;
    public View firstTimeOverlay;
    public GestureDetector gestureDetector;
    /**
     * Replaced as a whole on every reload rather than changed in place.
     */
    public ArrayList diaryItems = new ArrayList();
    public EventTypeStore eventTypeStore;
    public ReactionDao reactionDetailStore;
    public ReactionEventTypeDao entryStore;
    /**
     * Always local midnight, so it serves directly as the lower end of the day's query.
     */
    private Date diaryDate;
    private View rootView;
    private ListView listView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // A page put back on top of its tab keeps the day it showed.
        if (diaryDate == null) {
            diaryDate = startOfDay(new Date());
        }
        valueSelectedListener = new DaySelectedListener() {
            @Override
            public void onValueSelected(int which) {
                // Any value other than 1 moves one day forward.
                moveDays(which == 1 ? -1 : 1);
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.screen_diary, container, false);
        activity = (MySymptomsActivity) getActivity();
        // Records this page on the application object.
        MySymptomsApplication.getInstance().viewState = this;
        // One session store is shared by both DAOs built here.
        IngestedRef session = SessionManager.createSessionStore();
        eventTypeStore = new EventTypeStore(DatabaseUpgrader.database);
        reactionDetailStore = new ReactionDao(DatabaseUpgrader.database, session);
        entryStore = new ReactionEventTypeDao(DatabaseUpgrader.database, session);
        gestureDetector = new GestureDetector(activity, new SwipePageGestureListener(this));
        listView = (ListView) rootView.findViewById(R.id.diaryList);
        listView.setOnTouchListener(new ForwardTouchListener(this));
        listView.setOnItemClickListener(new DiaryItemClickListener(this));
        rootView.findViewById(R.id.previousButton).setOnClickListener(new SelectTabOneClickListener(this));
        rootView.findViewById(R.id.nextButton).setOnClickListener(new SelectTabTwoClickListener(this));
        rootView.findViewById(R.id.reloadButton).setOnClickListener(new ReloadClickListener2(this));
        firstTimeOverlay = rootView.findViewById(R.id.firstTimeOverlay);
        firstTimeOverlay.setOnClickListener(new DismissFirstTimeClickListener(this));
        // INVISIBLE keeps the overlay's layout space even when it is hidden.
        firstTimeOverlay.setVisibility(isFirstTime() ? View.VISIBLE : View.INVISIBLE);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        activity.getSupportActionBar().setTitle("Diary");
        // The add button belongs to the activity, so its listener is set again on each resume; it
        // reads diaryDate at click time, so it follows day changes made after resume.
        activity.findViewById(R.id.addButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.pushFragmentAnimated(EventTypeFragment.newInstance(diaryDate), true);
            }
        });
        // Reloading on every resume shows entries added or changed on screens pushed over this
        // one.
        reload();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing drops items added earlier by the activity or other fragments, leaving Sync
        // alone.
        menu.clear();
        menu.add(0, R.id.syncItem, 0, "Sync");
    }

    /**
     * Sync asks first; the answer starts the cloud sync or closes the question.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.syncItem) {
            new AlertDialog.Builder(activity).setMessage("Sync your diary with the cloud now?")
                    .setPositiveButton("Sync", new AppActionClickListener(this))
                    .setNegativeButton("Cancel", new CloseDialogListener(this)).show();
            // Queued on this thread's looper, so it runs after the current work, with the dialog
            // already shown.
            new Handler().post(new RefreshRunnable(this));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private boolean isFirstTime() {
        try {
            // A missing firstTime_Diary key counts as first time; a missing firstTime object or
            // unparsable attributes count as not. For example {"firstTime":{}} gives true,
            // {"firstTime":{"firstTime_Diary":false}} gives false and {} gives false.
            JSONObject firstTime = new JSONObject(SessionManager.getInstance().getSession().userAttribs).getJSONObject("firstTime");
            return !firstTime.has("firstTime_Diary") || firstTime.getBoolean("firstTime_Diary");
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * Uses the default time zone, matching how reload builds its day range.
     */
    private static Date startOfDay(Date date) {
        GregorianCalendar calendar = (GregorianCalendar) GregorianCalendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    private void moveDays(int days) {
        GregorianCalendar calendar = (GregorianCalendar) GregorianCalendar.getInstance();
        calendar.setTime(diaryDate);
        // Adding to DAY_OF_MONTH rolls the month and year, so the 31st of a 31-day month plus one
        // becomes the 1st of the next month, still at midnight.
        calendar.add(Calendar.DAY_OF_MONTH, days);
        diaryDate = calendar.getTime();
        reload();
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        // The month arrives zero-based, as GregorianCalendar expects, and the result is local
        // midnight, the same form as startOfDay.
        diaryDate = new GregorianCalendar(year, month, dayOfMonth).getTime();
        reload();
    }

    /**
     * Reads the selected day's entries, food and other events and symptoms, in time order.
     */
    public void reload() {
        // Called before onCreateView, there are no views to fill.
        if (rootView == null) {
            return;
        }
        GregorianCalendar calendar = (GregorianCalendar) GregorianCalendar.getInstance();
        calendar.setTime(diaryDate);
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        long userId = SessionManager.getInstance().getSession().id;
        // The range is half-open, [midnight, next midnight). The end comes from adding a calendar
        // day, so it spans 23 or 25 hours on daylight-saving change days. The values are plain
        // numbers, so the string needs no quoting.
        String where = "user_id=" + userId + " AND datetime>=" + diaryDate.getTime() + " AND datetime<" + calendar.getTime().getTime();
        IngestedRef session = SessionManager.createSessionStore();
        ArrayList items = new ArrayList();
        items.addAll(new IngestedEventStore(DatabaseUpgrader.database, session).queryActiveWhere(where));
        items.addAll(new ReactionEventDao(DatabaseUpgrader.database, session).findNotDeleted(where));
        // Both kinds of item share one list, so each must be comparable with the other; otherwise
        // the sort throws ClassCastException.
        Collections.sort(items);
        diaryItems = items;
        listView.setAdapter(new DiaryAdapter(DatabaseUpgrader.database, activity, diaryItems, diaryDate));
        TextView dateView = (TextView) rootView.findViewById(R.id.date);
        dateView.setText(DateFormat.getDateInstance(DateFormat.FULL).format(diaryDate));
        // The picker listener is rebuilt on each reload, so the picker opens on the day shown.
        dateView.setOnClickListener(new ShowDatePickerClickListener(this, diaryDate));
        rootView.findViewById(R.id.emptyText).setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
    }
}
