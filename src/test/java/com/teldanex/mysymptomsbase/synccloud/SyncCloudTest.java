package com.teldanex.mysymptomsbase.synccloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import android.app.AlertDialog;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.JobIntentService;

import app.account.CloudTestBase;
import app.account.LoginFragment;
import app.db.DatabaseUpgrader;
import app.db.dao.EventTypeStore;
import app.db.dao.AppConfigDao;
import app.db.dao.IngestedEventStore;
import app.db.dao.UserStore;
import app.model.EventType;
import app.model.Profile;
import app.model.TrackedEvent;
import app.model.UserSettings;

import com.mhs.mysymptoms.R;
import com.teldanex.mysymptoms.MySymptomsActivity;
import com.teldanex.mysymptoms.MySymptomsApplication;
import com.teldanex.mysymptoms.SessionManager;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowJobScheduler;

/**
 * Sync and the service messages, started from the diary's Sync menu as a user starts them.
 * Android hands the work SyncCloudService4 enqueues (a JobIntentService) to the service through
 * the job scheduler; here the scheduler keeps each work item and the test hands it to the service.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SyncCloudTest.WorkKeepingJobScheduler.class)
public class SyncCloudTest extends CloudTestBase {

    /** The job scheduler, keeping the intent of each work item enqueued. */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false, minSdk = Build.VERSION_CODES.O)
    public static class WorkKeepingJobScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        static final List<Intent> work = new ArrayList<>();

        @Implementation
        @Override
        public int enqueue(JobInfo job, JobWorkItem item) {
            work.add(item.getIntent());
            return super.enqueue(job, item);
        }
    }

    @Before
    public void noWork() throws Exception {
        // JobIntentService keeps the job scheduler of the first application of the process; each
        // test has an application of its own.
        Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        enqueuers.setAccessible(true);
        ((Map<?, ?>) enqueuers.get(null)).clear();
        WorkKeepingJobScheduler.work.clear();
    }

    /**
     * Taps Sync in the diary's menu and answers Sync; then the service does the work enqueued,
     * until it tells that the whole sync came to its end or until done holds.
     */
    private static void syncFromTheDiary(MySymptomsActivity main, BooleanSupplier done) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
        shadowOf(main).clickMenuItem(R.id.syncItem);
        settle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        SyncCloudService4 service = Robolectric.buildService(SyncCloudService4.class).create().get();
        for (Intent work : new ArrayList<>(WorkKeepingJobScheduler.work)) {
            Thread worker = new Thread(() -> service.onHandleWork(work));
            worker.start();
            worker.join();
        }
        WorkKeepingJobScheduler.work.clear();
        settle(() -> synced() || done.getAsBoolean());
    }

    private static void syncFromTheDiary(MySymptomsActivity main) throws Exception {
        syncFromTheDiary(main, () -> false);
        assertTrue(synced());
    }

    /** Whether the service has told that a whole sync came to its end. */
    private static boolean synced() {
        return broadcast("SYNC_MESSAGE").stream().anyMatch(b -> ((Bundle) b).containsKey("IS_BLOCKING_SYNC"));
    }

    /** What the service broadcast under this name, in order. */
    private static List<Object> broadcast(String name) {
        List<Object> values = new ArrayList<>();
        for (Intent intent : new ArrayList<>(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())) {
            if (intent.hasExtra(name)) {
                values.add(intent.getExtras().get(name));
            }
        }
        return values;
    }

    private static UserSettings syncingUser(String name) throws Exception {
        UserSettings user = signedInCloudUser(name, "Secret12");
        user.dataOptedIn = true;
        SessionManager.getInstance().saveSession(user);
        return user;
    }

    private static List<TrackedEvent> entries(UserSettings user) {
        return new IngestedEventStore(DatabaseUpgrader.database, SessionManager.createSessionStore()).queryActiveWhere("user_id=" + user.id);
    }

    @Test
    public void entriesArePushedAndAfterTheDataIsClearedPulledBack() throws Exception {
        UserSettings user = syncingUser("mapleotter4");
        EventType breakfast = (EventType) new EventTypeStore(DatabaseUpgrader.database).queryTypesByPosition("name=\"Breakfast\"").get(0);
        TrackedEvent meal = new TrackedEvent(SessionManager.createSessionStore(), -1, new Date(), 0, false, null, new Date(), "porridge", breakfast.recordId, user.id);
        new IngestedEventStore(DatabaseUpgrader.database, SessionManager.createSessionStore()).insertInTransaction(meal);
        MySymptomsActivity main = mainScreen();
        syncFromTheDiary(main);
        assertEquals("porridge", server.records("mapleotter4", "event").get(0).getString("notes"));
        assertEquals(1, entries(user).get(0).revision);

        // The app's data is cleared, as by a new install: a new database, a new process.
        String path = DatabaseUpgrader.database.getPath();
        DatabaseUpgrader.database.close();
        SQLiteDatabase.deleteDatabase(new File(path));
        DatabaseUpgrader.database = null;
        new DatabaseUpgrader(RuntimeEnvironment.getApplication()).open();
        SessionManager.getInstance().clearSession();
        SyncCloudService4.lastUsername = null;

        main = Robolectric.buildActivity(MySymptomsActivity.class).setup().get();
        android.view.View login = screen(main, LoginFragment.class);
        type(login, R.id.usernameAutocomplete, "mapleotter4");
        type(login, R.id.passwordText, "Secret12");
        click(login, R.id.loginButton);
        settle(() -> SessionManager.getInstance().getSession() != null);
        UserSettings again = SessionManager.getInstance().getSession();
        assertTrue(entries(again).isEmpty());
        syncFromTheDiary(main);
        assertEquals("porridge", entries(again).get(0).notes);
        assertEquals(meal.uuid, entries(again).get(0).uuid);
        assertEquals(server.records("mapleotter4", "config").get(0).getString("id"), new UserStore(DatabaseUpgrader.database, SessionManager.createSessionStore()).getUser(again.id).uuid);
    }

    @Test
    public void theSyncFetchesTheServiceMessageAndTheUserMessage() throws Exception {
        syncingUser("goldenheron6");
        server.postServiceMessage("Planned maintenance tonight");
        server.postUserMessage("goldenheron6", "Welcome back");
        syncFromTheDiary(mainScreen());
        assertEquals(Arrays.asList("Planned maintenance tonight"), broadcast("SERVICE_MESSAGE"));
        assertEquals(Arrays.asList("Welcome back"), broadcast("USER_MESSAGE"));
        // The main screen shows the last one.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Welcome back", shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void aPasswordTheCloudNoLongerTakesSignsTheUserOut() throws Exception {
        // The password was changed on another device.
        UserSettings user = syncingUser("sunnycloud2");
        server.createAccount("sunnycloud2", "Other123");
        MySymptomsActivity main = mainScreen();
        Profile settings = MySymptomsApplication.getInstance().settings;
        settings.revision = user.id;
        new AppConfigDao(DatabaseUpgrader.database).updateWithTransaction(settings);
        syncFromTheDiary(main, () -> !broadcast("KICK_USER_OUT").isEmpty());
        assertEquals(1, broadcast("KICK_USER_OUT").size());
        assertEquals(-1L, ((Profile) new AppConfigDao(DatabaseUpgrader.database).query("").get(0)).revision);
        assertTrue(!synced());
    }
}
