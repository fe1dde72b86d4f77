/*
 * Robolectric tests of restoring a diary backup. Setup makes a user with one breakfast entry,
 * exports a backup from the More tab, keeps the attachment's Uri and then deletes every diary
 * entry, so only a restore can bring the entry back. Each test opens RestoreActivity on that Uri
 * and answers its warning dialogs: yes to both must restore the entry for the same user and
 * relaunch through SplashActivity, while no to either must finish without starting anything. The
 * database handle and the session flags are static, so teardown closes and resets them for the
 * next test.
 */
package com.teldanex.mysymptoms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TabHost;

import androidx.fragment.app.Fragment;

import app.db.DatabaseUpgrader;
import app.db.dao.EventTypeStore;
import app.db.dao.IngestedEventStore;
import app.db.dao.UserStore;
import app.model.EventType;
import app.model.TrackedEvent;
import app.model.UserSettings;

import com.mhs.mysymptoms.R;

import java.io.File;
import java.time.Duration;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * A diary backup made from the More tab and its restore in RestoreActivity, which opens backup
 * files.
 */
@RunWith(RobolectricTestRunner.class)
public class RestoreTest {

    /**
     * Uri of the exported backup, kept from setup for open().
     */
    private Uri backup;
    /**
     * Id of the user setup creates, compared with the one found after the restore.
     */
    private long userId;

    @Before
    public void backupOfOneEntry() throws Exception {
        ShadowEnvironment.setExternalStorageDirectory(new File("target/external").getAbsoluteFile().toPath());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        UserSettings user = new UserStore(DatabaseUpgrader.database, SessionManager.createSessionStore()).createUser("jane", "secret1", "jane@example.com");
        userId = user.id;
        // Takes the first type named Breakfast; get(0) throws if the seeded types hold none.
        EventType breakfast = (EventType) new EventTypeStore(DatabaseUpgrader.database).queryTypesByPosition("name=\"Breakfast\"").get(0);
        // Stores one event with the notes porridge, the row that entries() counts.
        new IngestedEventStore(DatabaseUpgrader.database, SessionManager.createSessionStore()).insertInTransaction(
                new TrackedEvent(SessionManager.createSessionStore(), -1, new Date(), 0, false, null, new Date(), "porridge", breakfast.recordId, user.id));
        // The backup row is there for premium users without cloud sync.
        MySymptomsApplication.sessionStarted = true;
        MySymptomsActivity main = Robolectric.buildActivity(MySymptomsActivity.class).setup().get();
        main.returnToMainScreen();
        // Each settle runs the main looper, so the main screen and then the More tab's fragment
        // have their views before findViewById reads them.
        settle();
        ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTabByTag(MySymptomsActivity.TAB_MORE);
        settle();
        ListView more = (ListView) ((Fragment) main.getTabStack(MySymptomsActivity.TAB_MORE).get(0)).getView().findViewById(R.id.sl_list);
        // Position 13 counts from zero, so the list must have laid out at least fourteen child
        // views, or getChildAt returns null.
        more.performItemClick(more.getChildAt(13), 13, 13);
        // The started activity is a chooser, whose EXTRA_INTENT holds the send intent carrying the
        // backup's type and stream.
        Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/sgld", mail.getType());
        backup = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("/exports/mySymptoms.sgld", backup.getPath());
        // Opening the attachment opens the restore screen.
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(backup, "application/sgld");
        assertEquals(RestoreActivity.class.getName(), main.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        // Deleting every diary row after the export leaves each test with zero entries, so only a
        // restore can bring the porridge entry back.
        DatabaseUpgrader.database.execSQL("DELETE FROM ingestedevent");
    }

    @After
    public void closeDatabase() {
        // Closes and nulls the static handle and resets the static flags, so the next test does
        // not start from this test's state.
        DatabaseUpgrader.database.close();
        DatabaseUpgrader.database = null;
        SessionManager.getInstance().clearSession();
        MySymptomsApplication.sessionStarted = false;
        MySymptomsApplication.syncRunning = false;
    }

    private static void settle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            // Ten rounds of 100 ms of looper time make one simulated second; the short real sleep
            // lets work on other threads post its results before the next round.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    private static int entries() {
        // Counts only rows whose notes are porridge, and closes the cursor before returning.
        android.database.Cursor c = DatabaseUpgrader.database.rawQuery("SELECT _id FROM ingestedevent WHERE notes='porridge'", null);
        int count = c.getCount();
        c.close();
        return count;
    }

    /** Answers the warning on screen; returns its message. */
    private static String answer(int button) {
        // Takes the newest dialog Robolectric has recorded; if none was shown this is null and the
        // next line throws.
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        // The message is read before the click, which may dismiss the dialog.
        String message = shadowOf(warning).getMessage().toString();
        warning.getButton(button).performClick();
        // Runs what the click posted to the main looper, such as the next warning, before the
        // caller reads it.
        shadowOf(Looper.getMainLooper()).idle();
        return message;
    }

    private RestoreActivity open() {
        // The intent carries only the backup Uri as data, without the type used in setup's resolve
        // check.
        return Robolectric.buildActivity(RestoreActivity.class, new Intent(Intent.ACTION_VIEW, backup)).setup().get();
    }

    @Test
    public void backupFileRestoresTheDiaryAfterBothWarnings() throws Exception {
        assertEquals(0, entries());
        RestoreActivity restore = open();
        // With no sync running, the first warning mentions re-syncing; yes on it brings up the
        // second, fixed warning.
        assertTrue(answer(DialogInterface.BUTTON_POSITIVE).contains("re-sync'ing"));
        assertEquals("This operation is irreversible.\n\nAre you sure?", answer(DialogInterface.BUTTON_POSITIVE));
        assertEquals("Diary restore successful.", ShadowToast.getTextOfLatestToast());
        // After the restore the activity starts SplashActivity and finishes itself.
        assertEquals(SplashActivity.class.getName(), shadowOf(restore).getNextStartedActivity().getComponent().getClassName());
        assertTrue(restore.isFinishing());
        // The reopened database holds the entry of the backup.
        assertEquals(1, entries());
        // The restored user keeps the id it had when the backup was made.
        assertEquals(userId, new UserStore(DatabaseUpgrader.database, SessionManager.createSessionStore()).findByUsername("jane").id);
    }

    @Test
    public void noOnEitherWarningLeavesTheDiaryAsItIs() throws Exception {
        RestoreActivity restore = open();
        // No on the first warning alone finishes the activity.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(restore.isFinishing());
        // While a sync runs the warning leaves out the re-sync note.
        MySymptomsApplication.syncRunning = true;
        restore = open();
        // Yes on this first warning, then no on the second, checks the other refusal path.
        assertFalse(answer(DialogInterface.BUTTON_POSITIVE).contains("re-sync"));
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(restore.isFinishing());
        // The second activity starts nothing, and the diary still holds no porridge entry.
        assertEquals(null, shadowOf(restore).getNextStartedActivity());
        assertEquals(0, entries());
    }
}
