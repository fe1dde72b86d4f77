package app.account;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.app.JobIntentService;
import androidx.fragment.app.Fragment;

import app.db.DatabaseUpgrader;
import app.db.dao.UserStore;
import app.model.UserSettings;
import app.net.CloudSessionManager;

import com.teldanex.mysymptoms.MySymptomsActivity;
import com.teldanex.mysymptoms.MySymptomsApplication;
import com.teldanex.mysymptoms.SessionManager;
import com.teldanex.mysymptomsbase.synccloud.SyncCloudService4;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowJobScheduler;

import server.CloudServer;

/**
 * What the account and sync tests share: the cloud server stand-in, started before the
 * application reads its address, the job scheduler that keeps the work enqueued for the sync
 * service, and the steps a user takes on the screens.
 */
@Config(shadows = CloudTestBase.WorkKeepingJobScheduler.class)
public abstract class CloudTestBase {
    protected static CloudServer server;
    private static AlertDialog shown;

    @BeforeClass
    public static void startServer() throws Exception {
        server = CloudServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** The job scheduler, keeping the intent of each work item enqueued. */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false, minSdk = Build.VERSION_CODES.O)
    public static class WorkKeepingJobScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        public static final List<Intent> work = new ArrayList<>();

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

    @After
    public void closeDatabase() {
        DatabaseUpgrader.database.close();
        DatabaseUpgrader.database = null;
        SessionManager.getInstance().clearSession();
        CloudSessionManager.getInstance().session = null;
        MySymptomsApplication.debugLogging = false;
        MySymptomsApplication.notifyEnabled = false;
        SyncCloudService4.lastUsername = null;
    }

    /** Runs the main looper, and the tasks it waits for, until done holds (at most ten seconds). */
    protected static void settle(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs what the main looper holds now. */
    protected static void settle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The message of the next dialog shown (null when none shows); the next call waits for another. */
    protected static String dialogMessage() throws InterruptedException {
        settle(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        shown = ShadowAlertDialog.getLatestAlertDialog();
        ShadowAlertDialog.reset();
        return shown == null ? null : shadowOf(shown).getMessage().toString();
    }

    /** A registered cloud account that is this device's signed-in user. */
    protected static UserSettings signedInCloudUser(String name, String password) throws Exception {
        server.createAccount(name, password);
        UserSettings user = new UserStore(DatabaseUpgrader.database, SessionManager.createSessionStore()).createUser(name, password, name + "@example.com");
        SessionManager.getInstance().setPrimaryToken(name);
        SessionManager.getInstance().setSecondaryToken(password);
        return user;
    }

    protected static MySymptomsActivity mainScreen() throws InterruptedException {
        MySymptomsActivity main = Robolectric.buildActivity(MySymptomsActivity.class).setup().get();
        main.returnToMainScreen();
        settle();
        return main;
    }

    protected static <T extends Fragment> T show(MySymptomsActivity main, T screen) throws InterruptedException {
        main.pushFragmentAnimated(screen, false);
        settle();
        return screen;
    }

    /** The view of the screen of this class that the activity shows. */
    protected static View screen(MySymptomsActivity main, Class<? extends Fragment> type) {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return fragment.getView();
            }
        }
        return null;
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    protected static void click(View root, int id) throws InterruptedException {
        root.findViewById(id).performClick();
        settle();
    }

    /** Taps the button with this text under root. */
    protected static void clickText(View root, String text) throws InterruptedException {
        Button button = find(root, text);
        button.performClick();
        settle();
    }

    private static Button find(View view, String text) {
        if (view instanceof Button && text.equals(((Button) view).getText().toString())) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps a button of the dialog dialogMessage read. */
    protected static void clickDialog(int which) throws InterruptedException {
        shown.getButton(which).performClick();
        settle();
    }
}
