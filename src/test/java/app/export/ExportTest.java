/*
 * Robolectric tests of the diary report screen, run inside the real activity against the shared
 * static database. The setup method seeds a small diary. It holds an entry made before the second
 * account exists, which every export must leave out. The rest are the signed-in user's breakfast
 * of toast (a recipe holding 2 of bread), a nausea symptom the next day, a later dinner and a
 * deleted snack. Each export test taps a format and Send, takes the attachment URI from the
 * chooser intent and reads the written file back from the shadow external storage. The after
 * method closes and clears the database and session so that tests stay apart.
 */
package app.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.CheckBox;

import app.db.DatabaseUpgrader;
import app.db.dao.EventTypeStore;
import app.db.dao.IngestedDetailDao;
import app.db.dao.IngestedEventStore;
import app.db.dao.IngestedLinkDao;
import app.db.dao.IngestedStore;
import app.db.dao.ReactionDao;
import app.db.dao.ReactionEventDao;
import app.db.dao.ReactionEventTypeDao;
import app.db.dao.UserStore;
import app.model.EventType;
import app.model.IngestedDetail;
import app.model.IngestedEntry;
import app.model.IngestedItem;
import app.model.IngestedRef;
import app.model.IngredientLink;
import app.model.Reaction;
import app.model.ReactionDetail;
import app.model.TrackedEvent;
import app.model.UserSettings;
import app.report.ui.ExportDiaryFragment;

import com.mhs.mysymptoms.R;
import com.teldanex.mysymptoms.MySymptomsActivity;
import com.teldanex.mysymptoms.SessionManager;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The diary report screen (More, Diary Report) and the exports it e-mails: web (HTML), data (CSV)
 * and PDF, over a diary of a meal, a symptom, an entry after the range, a deleted entry and
 * another user's entry.
 */
@RunWith(RobolectricTestRunner.class)
public class ExportTest {

    /**
     * Activity built after the diary is seeded, so its first load already sees every entry.
     */
    private MySymptomsActivity main;
    /**
     * Report fragment pushed on the activity; the tests find all the buttons they tap in its view.
     */
    private ExportDiaryFragment screen;
    /** Midnight of the first day of the diary (five days ago); the meal is at 8:00 that day. */
    private Calendar day1;

    /**
     * Order matters here. Bread must already exist before the toast recipe can link to it. The
     * symptom's owner id comes from the second account's settings. The activity is only built once
     * every row is stored.
     */
    @Before
    public void diary() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // One folder for all tests: FileProvider keeps the folders it was first given.
        ShadowEnvironment.setExternalStorageDirectory(new File("target/external").getAbsoluteFile().toPath());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        // This account is created first, so the lunch written next belongs to it and not to the
        // user whose diary is exported.
        new UserStore(DatabaseUpgrader.database, SessionManager.createSessionStore()).createUser("otto", "secret1", "otto@example.com");
        entry(at(0, 9), "Lunch", "Bread", "ottos meal");
        // Creating this account makes it the session user, so every entry after this line is
        // stored under it.
        UserSettings jane = new UserStore(DatabaseUpgrader.database, SessionManager.createSessionStore()).createUser("jane", "secret1", "jane@example.com");
        IngestedRef session = SessionManager.createSessionStore();
        IngestedStore items = new IngestedStore(DatabaseUpgrader.database, session);
        IngestedItem toast = new IngestedItem();
        toast.name = "Toast";
        toast.locale = session.uuid;
        items.insertInTransaction(toast);
        // Links toast to bread with amount 2; the web report prints this as "Toast (Bread [ 2 gram
        // ])".
        new IngestedLinkDao(DatabaseUpgrader.database, session).insertLinkInTransaction(
                new IngredientLink(-1, toast.uuid, items.findByName("Bread").uuid, 2f, "5c6e1d7a-3f1b-4d59-9a51-2b1f3f6f0a01", session.uuid));
        entry(at(0, 8), "Breakfast", "Toast", "with butter");
        ReactionEventDao reactions = new ReactionEventDao(DatabaseUpgrader.database, session);
        Reaction symptom = new Reaction(-1, new Date(), 0, false, null, at(1, 14), "after lunch", jane.id);
        // insertEvent returns the new row id, which the reaction detail below needs as its parent
        // key.
        symptom.id = reactions.insertEvent(symptom);
        IngestedEntry nausea = (IngestedEntry) new ReactionEventTypeDao(DatabaseUpgrader.database, session).findWhere("user_id=" + jane.id + " AND name='Nausea'").get(0);
        // Duration 90 and intensity 4; the reports render these as "1 hrs 30 mins" (web) and
        // "1:30" (CSV).
        new ReactionDao(DatabaseUpgrader.database, session).insertReactionInTransaction(new ReactionDetail(-1, 90, 4, symptom.id, nausea.id, jane.id));
        entry(at(3, 19), "Dinner", "Bread", "late dinner");
        // The snack is stored and then deleted by id, so the exports must skip a row that exists
        // but is marked deleted.
        TrackedEvent deleted = entry(at(1, 9), "Snack", "Bread", "deleted snack");
        new IngestedEventStore(DatabaseUpgrader.database, session).deleteById(deleted.id);

        main = Robolectric.buildActivity(MySymptomsActivity.class).setup().get();
        // Goes to the main screen and lets queued work run before the report fragment is pushed
        // over it.
        main.returnToMainScreen();
        settle();
        screen = new ExportDiaryFragment();
        main.pushFragmentAnimated(screen, false);
        settle();
    }

    /**
     * DatabaseUpgrader.database and the session are static and shared by every test. Closing and
     * nulling the database and clearing the session keeps one test's diary out of the next.
     */
    @After
    public void closeDatabase() {
        DatabaseUpgrader.database.close();
        DatabaseUpgrader.database = null;
        SessionManager.getInstance().clearSession();
    }

    /**
     * Sets day1 on the first call, so all dates in one test share the same midnight. For example,
     * at(1, 14) is day1 plus (1 * 24 + 14) h = 38 h, i.e. 14:00 on the second day.
     */
    private Date at(int day, int hour) {
        if (day1 == null) {
            day1 = GregorianCalendar.getInstance();
            day1.add(Calendar.DAY_OF_MONTH, -5);
            day1.set(Calendar.HOUR_OF_DAY, 0);
            day1.set(Calendar.MINUTE, 0);
            day1.set(Calendar.SECOND, 0);
            day1.set(Calendar.MILLISECOND, 0);
        }
        return new Date(day1.getTimeInMillis() + (day * 24L + hour) * 3600 * 1000);
    }

    /**
     * Stores an entry of the named event type for the session user, then one detail of quantity 1
     * linking the named item's uuid to the new event id; returns the event with its id set.
     */
    private static TrackedEvent entry(Date time, String type, String item, String notes) {
        IngestedRef session = SessionManager.createSessionStore();
        // Event types are matched by their display name, quoted in the where clause.
        EventType eventType = (EventType) new EventTypeStore(DatabaseUpgrader.database).queryTypesByPosition("name=\"" + type + "\"").get(0);
        TrackedEvent event = new TrackedEvent(session, -1, new Date(), 0, false, null, time, notes, eventType.recordId, session.id);
        event.id = new IngestedEventStore(DatabaseUpgrader.database, session).insertInTransaction(event);
        String uuid = new IngestedStore(DatabaseUpgrader.database, session).findByName(item).uuid;
        new IngestedDetailDao(DatabaseUpgrader.database, session).insertDetailWithTransaction(new IngestedDetail(-1, 0, 0, 1f, uuid, event.id, null));
        return event;
    }

    /**
     * Runs 30 rounds of 100 ms main-looper time plus 10 ms real sleep. Report work finishes off
     * the main thread and posts back, so both are needed before results show.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    /** Picks the day in the date dialog that the button opens, as the user does. */
    private void pick(int button, Date day) {
        screen.getView().findViewById(button).performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar c = GregorianCalendar.getInstance();
        c.setTime(day);
        // Calendar months are zero-based like DatePickerDialog's, so the fields pass straight
        // through.
        dialog.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles the looper so the dialog's date-set listener runs before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the format and Send; returns the text of the file attached to the e-mail. */
    private String send(int format) throws Exception {
        screen.getView().findViewById(format).performClick();
        screen.getView().findViewById(R.id.export_send).performClick();
        settle();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri attachment = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.mhs.mysymptoms.fileprovider", attachment.getAuthority());
        // The attachment file is named after the e-mail subject and written under mhs/temp in
        // external storage, so the subject locates it.
        File file = new File(Environment.getExternalStorageDirectory(), "mhs/temp/" + mail.getStringExtra(Intent.EXTRA_SUBJECT));
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    @Test
    public void webReportOfARangeHoldsTheDaysItemsAndSymptomsInIt() throws Exception {
        ((CheckBox) screen.getView().findViewById(R.id.export_all)).performClick();
        pick(R.id.export_from, at(0, 0));
        // The last day counts to its end: the symptom at 14:00 on it is in.
        pick(R.id.export_to, at(1, 0));
        String html = send(R.id.export_web);
        SimpleDateFormat day = new SimpleDateFormat("EE dd MMM yyyy");
        // Dates use the JVM default locale, with the same pattern as the report header.
        assertTrue(html, html.contains("Date Range: " + day.format(at(0, 0)) + " - " + day.format(at(1, 0))));
        assertTrue(html.contains("<th scope=\"col\">" + day.format(at(0, 0)) + "</th>"));
        assertTrue(html.contains("<th scope=\"col\">" + day.format(at(1, 0)) + "</th>"));
        assertTrue(html.contains("<img class=\"ingested\" />&nbspBreakfast</td>"));
        assertTrue(html.contains("Toast (Bread [ 2 gram ])"));
        assertTrue(html.contains("<i>Notes: with butter"));
        assertTrue(html.contains("Nausea   (Intensity: 4 and Duration: 1 hrs 30 mins)"));
        // Entries are in time order: the 8:00 breakfast on day 0 precedes the symptom on day 1.
        assertTrue(html.indexOf("with butter") < html.indexOf("after lunch"));
        // Each of these is left out for its own reason: the dinner on day 3 is past the range, the
        // snack is deleted, and the lunch belongs to the other account.
        assertFalse(html.contains("late dinner"));
        assertFalse(html.contains("deleted snack"));
        assertFalse(html.contains("ottos meal"));
        assertTrue(html.endsWith("</html>"));
    }

    @Test
    public void dataOfTheWholeDiaryHasOneLinePerEntryInTimeOrder() throws Exception {
        // No box is touched, so the whole diary is exported: three lines, each starting with a
        // newline, with the deleted and foreign entries left out.
        String csv = send(R.id.export_csv);
        SimpleDateFormat day = new SimpleDateFormat("MM/dd/yyyy");
        assertEquals("\n" + day.format(at(0, 0)) + ", 08:00, Breakfast, \"Toast\", \"Bread\", \"[ 2 gram ]\", \"Notes: with butter\""
                + "\n" + day.format(at(1, 0)) + ", 14:00, Symptom, Nausea, Intensity: 4, Duration: 1:30, \"Notes: after lunch\""
                + "\n" + day.format(at(3, 0)) + ", 19:00, Dinner, \"Bread\", \"Notes: late dinner\"", csv);
    }

    @Test
    public void pdfReportIsDrawnFromTheEntriesAndLinesOfTheRange() throws Exception {
        // The default format is PDF, so Send alone starts the PDF report.
        screen.getView().findViewById(R.id.export_send).performClick();
        settle();
        // PdfDocument does not run under Robolectric: its first page fails, which the report
        // task tells the user.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Sorry - there was a problem with your device creating a PDF report."));
        // The failed report starts no chooser.
        assertEquals(null, shadowOf(main).getNextStartedActivity());

        // The private range fields are set by reflection from midnight of day 0 to midnight of day
        // 2, which keeps the breakfast and the symptom but not the day-3 dinner.
        PdfReportGenerator pdf = new PdfReportGenerator(DatabaseUpgrader.database, main);
        for (String[] bound : new String[][] {{"rangeStart", "0"}, {"rangeEnd", "2"}}) {
            java.lang.reflect.Field field = PdfReportGenerator.class.getDeclaredField(bound[0]);
            field.setAccessible(true);
            field.set(pdf, at(Integer.parseInt(bound[1]), 0).getTime());
        }
        ArrayList entries = (ArrayList) call(pdf, "loadEntries");
        assertEquals(2, entries.size());
        // Entry 0 is the breakfast and entry 1 the symptom, in time order.
        assertEquals("[Toast (Bread [ 2 gram ])]", call(pdf, "buildIngestedLines", entries.get(0)).toString());
        assertEquals("[Nausea   (Intensity: 4 and Duration: 1 hrs 30 mins)]", call(pdf, "buildReactionLines", entries.get(1)).toString());
    }

    /**
     * Matches the first declared method with the given name, whatever its parameter types, and
     * invokes it on the target with the given arguments.
     */
    private static Object call(Object target, String name, Object... args) throws Exception {
        for (Method method : target.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                return method.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    @Test
    public void reportTellsWhenThereIsNoStorageOrNoMailApp() throws Exception {
        // With storage removed the report stops before writing any file and shows a toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        screen.getView().findViewById(R.id.export_send).performClick();
        settle();
        assertEquals("Sorry - no storage is available to create the report.", ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // checkActivities(true) makes Robolectric fail any start whose intent no activity
        // resolves, so the mail chooser fails and the screen reports that no mail app is
        // installed.
        shadowOf((Application) RuntimeEnvironment.getApplication()).checkActivities(true);
        screen.getView().findViewById(R.id.export_web).performClick();
        screen.getView().findViewById(R.id.export_send).performClick();
        settle();
        assertEquals("There are no email clients installed.", ShadowToast.getTextOfLatestToast());
    }
}
