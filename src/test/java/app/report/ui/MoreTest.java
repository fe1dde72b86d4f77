/*
 * Robolectric tests that sign a user in, open the More tab, tap its rows by position and check
 * which screen ends up on top of the tab's stack and what reaches the database, alarms,
 * notifications and outgoing intents. Every test starts with moreTab, which stores a user, puts it
 * in the session and builds the activity. After that, tap, back and settle drive the UI and let
 * queued main-looper work run. The database and session are static, process-wide state, so
 * closeDatabase resets them after each test. Row positions depend on the user's attributes and
 * flags, which is why the same screen sits at different positions in different tests.
 */
package app.report.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TabHost;

import androidx.fragment.app.Fragment;

import app.db.DatabaseUpgrader;
import app.db.dao.EventTypeStore;
import app.db.dao.IngestedEventStore;
import app.db.dao.UserStore;
import app.model.EventType;
import app.model.TrackedEvent;
import app.model.UserSettings;
import app.reaction.load.PurchaseFragment;

import com.mhs.mysymptoms.R;
import com.teldanex.mysymptoms.MySymptomsActivity;
import com.teldanex.mysymptoms.MySymptomsApplication;
import com.teldanex.mysymptoms.SessionManager;

import java.io.File;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The More tab and the screens its rows open: info pages, review, purchase, research studies,
 * settings, reminders and the issue report.
 */
@RunWith(RobolectricTestRunner.class)
public class MoreTest {

    /**
     * Built in moreTab; tests read dialogs, menu clicks and started activities through its shadow.
     */
    private MySymptomsActivity main;
    /**
     * The More tab's stack as returned by getTabStack. Element 0 is the More list and the last
     * element is the screen on top. It is a raw list, so entries are cast to Fragment.
     */
    private ArrayList stack;

    /**
     * The database and session live in static fields. Closing and nulling them, and clearing
     * sessionStarted, stops one test's user and flags from leaking into the next.
     */
    @After
    public void closeDatabase() {
        DatabaseUpgrader.database.close();
        DatabaseUpgrader.database = null;
        SessionManager.getInstance().clearSession();
        MySymptomsApplication.sessionStarted = false;
    }

    /**
     * Advances the main looper ten times by 100 ms of simulated time, about one second in all. The
     * 10 ms real sleeps give work on other threads a chance to post back before the next idle.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    /** Signs the user in and opens the More tab; userAttribs keys are added from the pairs. */
    private void moreTab(String name, Object... attribs) throws Exception {
        // The fixed email here is what the settings test later expects to find in the email field.
        UserSettings user = new UserStore(DatabaseUpgrader.database, SessionManager.createSessionStore()).createUser(name, "secret1", "jane@example.com");
        JSONObject json = new JSONObject(user.userAttribs);
        // Extra arguments are read as key, value pairs: ("userType", 0) puts userType=0. An odd
        // count throws on attribs[i + 1], and a non-String key throws ClassCastException.
        for (int i = 0; i < attribs.length; i += 2) {
            json.put((String) attribs[i], attribs[i + 1]);
        }
        user.userAttribs = json.toString();
        // The session is saved before the activity is built, so it is already in place when setup
        // runs.
        SessionManager.getInstance().saveSession(user);
        main = Robolectric.buildActivity(MySymptomsActivity.class).setup().get();
        main.returnToMainScreen();
        settle();
        ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTabByTag("more");
        settle();
        stack = main.getTabStack("more");
    }

    /** Taps the More row at the position; returns the screen on top. */
    private Fragment tap(int position) throws Exception {
        // getChildAt indexes laid-out child views, which line up with adapter positions only while
        // the list is scrolled to the top.
        ListView list = (ListView) ((Fragment) stack.get(0)).getView().findViewById(R.id.sl_list);
        list.performItemClick(list.getChildAt(position), position, position);
        settle();
        // If the tap pushed nothing, this returns the More list itself.
        return (Fragment) stack.get(stack.size() - 1);
    }

    private void back() throws Exception {
        main.hideKeyboardAndPop();
        settle();
    }

    /**
     * Only the last URL handed to the WebView is recorded; the page itself is not rendered.
     */
    private static String page(Fragment web) {
        return shadowOf((WebView) web.getView().findViewById(R.id.webView1)).getLastLoadedUrl();
    }

    private static String asset(String name) throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(name)) {
            // The "\\A" delimiter makes the whole stream one token. An empty asset would throw
            // NoSuchElementException.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    @Test
    public void moreTabOpensTheInfoPagesReviewAndPurchase() throws Exception {
        // For a plain user: row 1 is purchase, rows 2, 4 and 5 are web pages, and row 6 is review.
        moreTab("jane");
        assertTrue(tap(1) instanceof PurchaseFragment);
        back();
        assertEquals("file:///android_asset/UserGuide.htm#quickstart", page(tap(2)));
        back();
        assertEquals("file:///android_asset/UserGuide.htm", page(tap(4)));
        back();
        assertEquals("file:///android_asset/About.htm", page(tap(5)));
        back();
        ((Fragment) stack.get(0)).getView().findViewById(R.id.infoButton).performClick();
        settle();
        assertEquals("file:///android_asset/UserGuide.htm#more", page((Fragment) stack.get(1)));
        back();
        // The local pages hold the sections the app opens them at.
        for (String section : new String[] {"quickstart", "more", "results"}) {
            // The section is the assertion message, so a failure names the missing anchor.
            assertTrue(section, asset("UserGuide.htm").contains("id=\"" + section + "\""));
        }
        assertTrue(asset("About.htm").contains("Privacy"));

        Fragment review = tap(6);
        assertTrue(review instanceof ReviewFragment);
        review.getView().findViewById(R.id.reviewButton).performClick();
        // The review button starts an activity whose data string is checked only by its prefix.
        assertTrue(shadowOf(main).getNextStartedActivity().getDataString().startsWith("http://www.amazon.com/"));
        review.getView().findViewById(R.id.problemButton).performClick();
        settle();
        assertTrue(stack.get(stack.size() - 1) instanceof ReportIssueFragment);
    }

    @Test
    public void researchStudyIsJoinedAndSavedOnDone() throws Exception {
        // Premium and a cloud account: the research row follows User Settings, and the rows after
        // it shift by one (and by the backup row).
        MySymptomsApplication.sessionStarted = true;
        // One study with both dates 0, which the assertions below read as not yet joined. The
        // JSONArray is nested as is under researchStudies.
        JSONArray studies = new JSONArray().put(new JSONObject().put("name", "Gut study").put("link", "https://study.example").put("optInDate", 0).put("optOutDate", 0));
        moreTab("janedoe", "researchStudies", studies);
        // In this layout the issue report is row 16, against row 15 for the plain user in the
        // issue test.
        assertTrue(tap(16) instanceof ReportIssueFragment);
        back();
        Fragment research = tap(13);
        assertTrue(research instanceof ResearchStudiesFragment);
        ListView list = (ListView) research.getView().findViewById(R.id.sl_list);
        ((Switch) list.getChildAt(1).findViewById(0)).performClick();
        assertEquals("Gut study", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // clickMenuItem returns true only when the menu item is handled.
        assertTrue(shadowOf(main).clickMenuItem(R.id.done));
        settle();
        JSONObject study = new JSONObject(new UserStore(DatabaseUpgrader.database, SessionManager.createSessionStore())
                .findByUsername("janedoe").userAttribs).getJSONArray("researchStudies").getJSONObject(0);
        // Joining sets optInDate above 0 and leaves optOutDate at 0. A stack of size 1 shows the
        // research screen was popped.
        assertTrue(study.getLong("optInDate") > 0);
        assertEquals(0, study.getLong("optOutDate"));
        assertEquals(1, stack.size());
    }

    @Test
    public void settingsSaveEachSwitchAndTheEmailAndShowThemAgain() throws Exception {
        MySymptomsApplication.sessionStarted = true;
        // With this user, row 12 opens Settings.
        moreTab("janedoe", "userType", 0);
        SettingsFragment screen = (SettingsFragment) tap(12);
        // Six slots, so indexes 1 to 5 match the switch view ids; slot 0 is unused.
        boolean[] was = new boolean[6];
        for (int id = 1; id <= 5; id++) {
            Switch toggle = (Switch) screen.getView().findViewById(id);
            was[id] = toggle.isChecked();
            toggle.performClick();
        }
        ViewGroup rows = (ViewGroup) ((ViewGroup) screen.getView().findViewById(R.id.scrollView)).getChildAt(0);
        // The email field sits in the third child of the scroll view's content.
        EditText email = (EditText) rows.getChildAt(2).findViewById(R.id.edittext);
        assertEquals("jane@example.com", email.getText().toString());
        email.setText("not an address");
        // With an invalid address, Done shows an alert with the message checked below.
        shadowOf(main).clickMenuItem(R.id.done);
        settle();
        assertEquals("Please enter a valid email address", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        email.setText("jd@example.com");
        shadowOf(main).clickMenuItem(R.id.done);
        settle();
        assertEquals(1, stack.size());

        UserSettings saved = new UserStore(DatabaseUpgrader.database, SessionManager.createSessionStore()).findByUsername("janedoe");
        // The saved email is read back from the user's region field.
        assertEquals("jd@example.com", saved.region);
        // Only switches 1 and 4 are checked against named fields here; all five are checked by
        // reopening the screen below.
        assertEquals(!was[1], saved.alwaysAsk);
        assertEquals(!was[4], saved.dataOptedIn);
        screen = (SettingsFragment) tap(12);
        for (int id = 1; id <= 5; id++) {
            assertEquals("switch " + id, !was[id], ((Switch) screen.getView().findViewById(id)).isChecked());
        }
    }

    @Test
    public void settingsOfADiaryKeptWithoutAnAccountSaveWithNoEmail() throws Exception {
        moreTab("jane");
        // Before Settings opens, the stored session gets locale "Your" and no region. Done must
        // then save without an email.
        UserSettings user = SessionManager.getInstance().getSession();
        user.locale = "Your";
        user.region = null;
        SessionManager.getInstance().saveSession(user);
        SettingsFragment screen = (SettingsFragment) tap(13);
        Switch toggle = (Switch) screen.getView().findViewById(1);
        boolean was = toggle.isChecked();
        toggle.performClick();
        shadowOf(main).clickMenuItem(R.id.done);
        settle();
        assertEquals(1, stack.size());
        // The user is reloaded by id, so the check reads the stored row rather than the in-memory
        // session.
        assertEquals(!was, new UserStore(DatabaseUpgrader.database, SessionManager.createSessionStore()).getUser(user.id).alwaysAsk);
    }

    @Test
    public void reminderIsSavedScheduledAndPostedUnlessTheEntryIsLogged() throws Exception {
        moreTab("jane");
        // Row 12 is the reminder list for a plain user. The add menu item pushes the edit screen
        // as stack element 2.
        ReminderFragment list = (ReminderFragment) tap(12);
        shadowOf(main).clickMenuItem(R.id.menu_reminders_add);
        settle();
        ReminderFragment2 reminder = (ReminderFragment2) stack.get(2);
        ViewGroup rows = (ViewGroup) ((ViewGroup) reminder.getView().findViewById(R.id.scrollView)).getChildAt(0);
        // The row with view id 1 opens a TimePickerDialog. Setting 08:30 and pressing positive
        // fills in the time.
        rows.findViewById(1).performClick();
        settle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(8, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        Spinner types = (Spinner) rows.getChildAt(3).findViewById(R.id.rs_spinner);
        // Spinner selection 1 is the type that comes back as eventName "Lunch" in the saved
        // reminder.
        types.setSelection(1);
        settle();
        shadowOf(main).clickMenuItem(R.id.menu_o_orgret_done);
        settle();

        ListView shown = (ListView) list.getView().findViewById(R.id.sl_list);
        // After Done the list's adapter reports 2 entries.
        assertEquals(2, shown.getAdapter().getCount());
        JSONObject saved = new JSONObject(SessionManager.getInstance().getSession().userAttribs).getJSONArray("reminders").getJSONObject(0);
        assertEquals("Lunch", saved.getString("eventName"));
        // The first reminder gets notificationId 1, the id its notification is posted under
        // further down.
        assertEquals(1, saved.getInt("notificationId"));
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        // The alarm repeats daily. Its trigger must fall at 8 * 60 + 30 = 510 minutes into the day
        // and lie in the future, i.e. the next 08:30.
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(8 * 60 + 30, at.get(Calendar.HOUR_OF_DAY) * 60 + at.get(Calendar.MINUTE));
        assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis());

        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // Fires the alarm's PendingIntent directly instead of waiting for the trigger time.
        alarm.operation.send();
        settle();
        Notification posted = shadowOf(notifications).getNotification(1);
        assertEquals("Remember to log your Lunch!", shadowOf(posted).getContentText());
        // With lunch logged in the last two hours, the reminder stays quiet.
        notifications.cancelAll();
        // The Lunch type is looked up by name. An event logged now for it and for the session user
        // is what silences the second firing.
        EventType lunch = (EventType) new EventTypeStore(DatabaseUpgrader.database).queryTypesByPosition("name=\"Lunch\"").get(0);
        new IngestedEventStore(DatabaseUpgrader.database, SessionManager.createSessionStore()).insertInTransaction(
                new TrackedEvent(SessionManager.createSessionStore(), -1, new Date(), 0, false, null, new Date(), "", lunch.recordId, SessionManager.getInstance().getSession().id));
        alarm.operation.send();
        settle();
        // No notification is posted after cancelAll and the second firing.
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void issueIsReportedByMailWithOrWithoutTheDatabase() throws Exception {
        // External storage is redirected under target/external, and the write permission is
        // granted so the database export can create its file.
        ShadowEnvironment.setExternalStorageDirectory(new File("target/external").getAbsoluteFile().toPath());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        moreTab("jane");
        // Row 15 is the issue report for a plain user.
        ReportIssueFragment report = (ReportIssueFragment) tap(15);
        ListView rows = (ListView) report.getView().findViewById(R.id.sc_list);
        // Row 0 mails without an attachment. The started intent carries the mail intent as its
        // EXTRA_INTENT.
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("issues@support.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Timezone: "));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("App: v1.0_"));
        assertNull(mail.getParcelableExtra(Intent.EXTRA_STREAM));

        // Row 1 attaches a copy of the database. The URI path differs from the file written under
        // mhs/temp, and equal lengths show the whole "data" database was copied.
        rows.performItemClick(rows.getChildAt(1), 1, 1);
        mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/sgld", mail.getType());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("App database attached"));
        Uri attached = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        File backup = new File(Environment.getExternalStorageDirectory(), "mhs/temp/mySymptoms.sgld");
        assertEquals("/exports/mySymptoms.sgld", attached.getPath());
        assertEquals(main.getDatabasePath("data").length(), backup.length());
    }
}
