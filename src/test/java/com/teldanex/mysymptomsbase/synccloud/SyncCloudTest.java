/*
 * Runs cloud sync end to end through the app's screens under Robolectric, the way a user would.
 * Each test seeds a signed-in user and local data, then taps Sync in the diary's menu. It runs the
 * work the job scheduler kept, then checks the fake server's records, the service's broadcasts or
 * what a screen shows. doWork clears the shadow application's broadcast intents before handing
 * each kept intent to a fresh SyncCloudService4, so broadcast and synced see only that run.
 * settle, screen, type, click, mainScreen and server come from CloudTestBase.
 */
package com.teldanex.mysymptomsbase.synccloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import app.account.CloudTestBase;
import app.account.LoginFragment;
import app.db.DatabaseUpgrader;
import app.db.dao.EventTypeStore;
import app.db.dao.AppConfigDao;
import app.db.dao.IngestedCategoryDao;
import app.db.dao.IngestedDetailDao;
import app.db.dao.IngestedEventStore;
import app.db.dao.IngestedLinkDao;
import app.export.ItemStore;
import app.model.EventType;
import app.model.IngestedDetail;
import app.model.IngestedItem;
import app.model.IngredientLink;
import app.model.OrderedItem;
import app.model.Profile;
import app.model.TrackedEvent;
import app.model.UserSettings;
import app.report.ui.MoreFragment;
import app.report.ui.ResearchStudiesFragment;
import app.ui.dialogs.ItemChangeType;
import app.ui.dialogs.LoopIssueFragment;

import com.mhs.mysymptoms.R;
import com.teldanex.mysymptoms.MySymptomsActivity;
import com.teldanex.mysymptoms.MySymptomsApplication;
import com.teldanex.mysymptoms.SessionManager;
import com.teldanex.mysymptomsbase.rows.NamedPair;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Sync and the service messages, started from the diary's Sync menu as a user starts them.
 * Android hands the work SyncCloudService4 enqueues (a JobIntentService) to the service through
 * the job scheduler; here the scheduler keeps each work item and the test hands it to the service.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncCloudTest extends CloudTestBase {

    /**
     * Taps Sync in the diary's menu and answers Sync; then the service does the work enqueued.
     */
    private static void syncFromTheDiary(MySymptomsActivity main, BooleanSupplier done) throws Exception {
        // The menu tap only opens the Sync dialog; settle lets it show, so the dialog read next is
        // this one and not an earlier one.
        shadowOf(main).clickMenuItem(R.id.syncItem);
        settle();
        // Pressing the positive button enqueues the sync work, which doWork then runs.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        doWork(done);
    }

    /**
     * The service does the work enqueued, until it tells that the whole sync came to its end or
     * until done holds.
     */
    private static void doWork(BooleanSupplier done) throws Exception {
        // Without this clear, an end-of-sync broadcast from an earlier run would end the wait
        // below at once.
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
        // A new service instance per call, built through Robolectric so its onCreate has run
        // before any work is handled.
        SyncCloudService4 service = Robolectric.buildService(SyncCloudService4.class).create().get();
        // Iterates over a copy of the kept work, so the loop does not run over the shared list
        // itself while the work is handled.
        for (Intent work : new ArrayList<>(WorkKeepingJobScheduler.work)) {
            // Runs the work off the main thread, as a JobIntentService does. join makes each item
            // finish before the next starts and before the main looper is waited on.
            Thread worker = new Thread(() -> service.onHandleWork(work));
            worker.start();
            worker.join();
        }
        WorkKeepingJobScheduler.work.clear();
        // Waits until the end-of-sync broadcast arrives or the caller's condition holds; the
        // condition lets tests where the sync is refused stop waiting.
        settle(() -> synced() || done.getAsBoolean());
    }

    /**
     * For syncs expected to complete: the condition never holds, so only the end-of-sync broadcast
     * ends the wait, and its absence fails the test.
     */
    private static void syncFromTheDiary(MySymptomsActivity main) throws Exception {
        syncFromTheDiary(main, () -> false);
        assertTrue(synced());
    }

    /** Whether the service has told that a whole sync came to its end. */
    private static boolean synced() {
        // Only a SYNC_MESSAGE bundle carrying IS_BLOCKING_SYNC counts; a SYNC_MESSAGE that carries
        // only an error type does not.
        return broadcast("SYNC_MESSAGE").stream().anyMatch(b -> ((Bundle) b).containsKey("IS_BLOCKING_SYNC"));
    }

    /** What the service broadcast under this name, in order. */
    private static List<Object> broadcast(String name) {
        List<Object> values = new ArrayList<>();
        // Intents without the extra are skipped, so the result is empty when nothing was sent
        // under the name.
        for (Intent intent : new ArrayList<>(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())) {
            if (intent.hasExtra(name)) {
                values.add(intent.getExtras().get(name));
            }
        }
        return values;
    }

    private static UserSettings syncingUser(String name) throws Exception {
        // The opt-in flag is saved back into the session, so the sync reads a user who has opted
        // in to data sync.
        UserSettings user = signedInCloudUser(name, "Secret12");
        user.dataOptedIn = true;
        SessionManager.getInstance().saveSession(user);
        return user;
    }

    private static List<TrackedEvent> entries(UserSettings user) {
        // Active events filtered by a raw where clause on the user's id.
        return new IngestedEventStore(DatabaseUpgrader.database, SessionManager.createSessionStore()).queryActiveWhere("user_id=" + user.id);
    }

    /** A food of the user's with these ingredients, saved as the item screen saves it; shared as SHARE marks it. */
    private static IngestedItem newFood(String name, boolean shared, IngestedItem... ingredients) {
        ArrayList<IngredientLink> links = new ArrayList<>();
        for (IngestedItem ingredient : ingredients) {
            // Each ingredient is linked by uuid with quantity 1; the null parent and -1 id mark a
            // link not yet saved.
            links.add(new IngredientLink(-1L, null, ingredient.uuid, 1f, null, null));
        }
        IngestedItem item = new IngestedItem();
        item.name = name;
        item.notRecipe = true;
        // Looks up the Foods category by name; get(0) throws if the database has none.
        item.category2 = ((OrderedItem) new IngestedCategoryDao(DatabaseUpgrader.database).queryCategories("name=\"Foods\"").get(0)).recordId;
        new ItemStore(DatabaseUpgrader.database, SessionManager.createSessionStore()).save(null, item, links, ItemChangeType.NEW_ITEM, shared);
        return item;
    }

    /** Taps the row of the list that shows the text, then waits until done holds. */
    private static void tapRow(ListView list, String text, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (shows(row, text)) {
                list.performItemClick(row, i, i);
                settle(done);
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    private static boolean shows(View view, String text) {
        boolean found = view instanceof TextView && text.equals(((TextView) view).getText().toString());
        for (int i = 0; !found && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found = shows(((ViewGroup) view).getChildAt(i), text);
        }
        return found;
    }

    @Test
    public void entriesArePushedAndALoginOnANewInstallPullsThemBackOnItsOwn() throws Exception {
        UserSettings user = syncingUser("mapleotter4");
        EventType breakfast = (EventType) new EventTypeStore(DatabaseUpgrader.database).queryTypesByPosition("name=\"Breakfast\"").get(0);
        // The entry is written straight to the database with a Breakfast type, not through the
        // entry screen.
        TrackedEvent meal = new TrackedEvent(SessionManager.createSessionStore(), -1, new Date(), 0, false, null, new Date(), "porridge", breakfast.recordId, user.id);
        long mealId = new IngestedEventStore(DatabaseUpgrader.database, SessionManager.createSessionStore()).insertInTransaction(meal);
        // An item added to the meal without setting its quantity, as the entry screen adds it.
        IngestedItem oats = newFood("Oat flakes", false);
        // A quantity of -1 is checked again after the pull, to show that an unset quantity
        // survives the round trip.
        new IngestedDetailDao(DatabaseUpgrader.database, SessionManager.createSessionStore()).insertDetailWithTransaction(new IngestedDetail(-1L, -1, -1, -1.0F, oats.uuid, mealId, null));
        MySymptomsActivity main = mainScreen();
        syncFromTheDiary(main);
        assertEquals("porridge", server.records("mapleotter4", "event").get(0).getString("notes"));
        // After the push, the local entry carries revision 1.
        assertEquals(1, entries(user).get(0).revision);

        // The app's data is cleared, as by a new install: a new database, a new process.
        String path = DatabaseUpgrader.database.getPath();
        // Closing and deleting the file and nulling the static field makes open() build a
        // brand-new database.
        DatabaseUpgrader.database.close();
        SQLiteDatabase.deleteDatabase(new File(path));
        DatabaseUpgrader.database = null;
        new DatabaseUpgrader(RuntimeEnvironment.getApplication()).open();
        // The session and the service's remembered username are cleared too, so nothing of the
        // first user is left in memory.
        SessionManager.getInstance().clearSession();
        SyncCloudService4.lastUsername = null;

        // With no session, the new activity shows the login screen.
        MySymptomsActivity fresh = Robolectric.buildActivity(MySymptomsActivity.class).setup().get();
        android.view.View login = screen(fresh, LoginFragment.class);
        type(login, R.id.usernameAutocomplete, "mapleotter4");
        type(login, R.id.passwordText, "Secret12");
        click(login, R.id.loginButton);
        settle(() -> SessionManager.getInstance().getSession() != null);
        UserSettings again = SessionManager.getInstance().getSession();
        // Right after login the new database holds no entries yet; the pull has not run.
        assertTrue(entries(again).isEmpty());
        // The login started the sync.
        doWork(() -> false);
        assertTrue(synced());
        // The diary page on screen shows the entry pulled, with no tap.
        ListView diary = (ListView) fresh.findViewById(R.id.diaryList);
        assertEquals(1, diary.getCount());
        // The diary row joins the item name and the notes on two lines.
        assertTrue(shows(diary.getAdapter().getView(0, null, diary), "Oat flakes\nNOTES: porridge"));
        // The same uuid shows that the pulled entry is the pushed one, not a new copy.
        assertEquals(meal.uuid, entries(again).get(0).uuid);
        IngestedDetail detail = (IngestedDetail) new IngestedDetailDao(DatabaseUpgrader.database, SessionManager.createSessionStore()).queryDetails("ingestedevent_id=" + entries(again).get(0).id).get(0);
        assertEquals(oats.uuid, detail.ingestedUuid);
        assertEquals(-1f, detail.quantity, 0f);
        // The new session takes its uuid from the server's config record.
        assertEquals(server.records("mapleotter4", "config").get(0).getString("id"), SessionManager.getInstance().getSession().uuid);

        // The organizer's search lists the items pulled.
        ((TabHost) fresh.findViewById(android.R.id.tabhost)).setCurrentTabByTag("organizer");
        // The organizer tab builds its content lazily, so this waits for the list to exist.
        settle(() -> fresh.findViewById(R.id.so_list) != null);
        // Tapping the Foods category opens the search screen; the wait ends when its search field
        // exists.
        tapRow((ListView) fresh.findViewById(R.id.so_list), "Foods", () -> fresh.findViewById(R.id.search_text) != null);
        type(fresh.findViewById(R.id.tabcontent), R.id.search_text, "oat");
        settle(() -> shows(fresh.findViewById(R.id.searchable_list), "Oat flakes"));
        assertTrue(shows(fresh.findViewById(R.id.searchable_list), "Oat flakes"));
    }

    @Test
    public void itemsThatIncludeEachOtherShowTheLoopListing() throws Exception {
        UserSettings user = syncingUser("blackriver3");
        IngestedItem granola = newFood("Granola", false);
        // newFood makes Granola an ingredient of Muesli; the link added next makes Muesli an
        // ingredient of Granola, closing a loop.
        IngestedItem muesli = newFood("Muesli", false, granola);
        new IngestedLinkDao(DatabaseUpgrader.database, SessionManager.createSessionStore()).insertLinkInTransaction(new IngredientLink(-1L, granola.uuid, muesli.uuid, 1f, null, user.uuid));
        MySymptomsActivity main = mainScreen();
        // A refused sync sends no end-of-sync message, so the wait ends when the loop listing
        // appears.
        syncFromTheDiary(main, () -> screen(main, LoopIssueFragment.class) != null);
        ListView loops = (ListView) screen(main, LoopIssueFragment.class).findViewById(R.id.itemListView);
        // The item at adapter position 1 names Granola, one of the items in the loop.
        assertEquals("Granola", ((NamedPair) loops.getAdapter().getItem(1)).second);
        assertTrue(!synced());
        // A second refused sync leaves the one listing.
        syncFromTheDiary(main, () -> broadcast("SYNC_MESSAGE").stream().anyMatch(b -> ((Bundle) b).getSerializable("SYNC_ERROR_TYPE") != null));
        // The second refusal must not stack a second loop listing.
        assertEquals(1, main.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof LoopIssueFragment).count());
    }

    @Test
    public void aSharedItemIsInTheItemDatabaseAfterTheNextSync() throws Exception {
        syncingUser("greenpebble8");
        IngestedItem bread = newFood("Soda bread", true);
        // A day later: shared items wait a day before they are sent.
        DatabaseUpgrader.database.execSQL("UPDATE ingested SET creationdate=? WHERE uuid=?", new Object[] {System.currentTimeMillis() - 25L * 3600 * 1000, bread.uuid});
        syncFromTheDiary(mainScreen());
        // Sending the shared item may finish after the end-of-sync broadcast, so this waits for
        // it.
        settle(() -> !server.items().isEmpty());
        assertEquals("Soda bread", server.items().get(0).getString("name"));
    }

    @Test
    public void aStudyGivenToTheUserIsOfferedAfterASyncAndJoiningAndLeavingGoToTheCloud() throws Exception {
        syncingUser("quietwillow5");
        MySymptomsActivity main = mainScreen();
        syncFromTheDiary(main);
        // The study is given only after the first sync; the second sync fetches it.
        server.giveStudy("quietwillow5", "Gut study", "https://study.example");
        syncFromTheDiary(main);
        ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTabByTag("more");
        // Two passes: the first tap joins the study and must set optInDate; the second leaves it
        // and must set optOutDate.
        for (String date : new String[] {"optInDate", "optOutDate"}) {
            // Waits for the More screen to show again, since each pass ends on the studies screen.
            settle(() -> screen(main, MoreFragment.class) != null && screen(main, MoreFragment.class).isShown());
            tapRow((ListView) screen(main, MoreFragment.class).findViewById(R.id.sl_list), "Research Studies",
                    () -> screen(main, ResearchStudiesFragment.class) != null && ((ListView) screen(main, ResearchStudiesFragment.class).findViewById(R.id.sl_list)).getChildCount() > 1);
            ListView studies = (ListView) screen(main, ResearchStudiesFragment.class).findViewById(R.id.sl_list);
            studies.getChildAt(1).findViewById(0).performClick();
            // Done enqueues work that carries the change to the cloud; doWork runs it.
            shadowOf(main).clickMenuItem(R.id.done);
            settle();
            doWork(() -> false);
            // userAttribs is a JSON string inside the config record, so it is parsed before the
            // first study is read.
            JSONObject study = new JSONObject(server.records("quietwillow5", "config").get(0).getString("userAttribs")).getJSONArray("researchStudies").getJSONObject(0);
            assertTrue(date, study.getLong(date) > 0);
        }
    }

    @Test
    public void theSyncFetchesTheServiceMessageAndTheUserMessage() throws Exception {
        syncingUser("goldenheron6");
        server.postServiceMessage("Planned maintenance tonight");
        server.postUserMessage("goldenheron6", "Welcome back");
        syncFromTheDiary(mainScreen());
        // Each message is broadcast exactly once and under its own name.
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
        // Recreating the account with another password makes the stored one fail at the server.
        server.createAccount("sunnycloud2", "Other123");
        MySymptomsActivity main = mainScreen();
        Profile settings = MySymptomsApplication.getInstance().settings;
        // A revision other than -1 is saved so that the reset to -1 on sign-out can be seen.
        settings.revision = user.id;
        new AppConfigDao(DatabaseUpgrader.database).updateWithTransaction(settings);
        // The wait ends on the kick-out broadcast, since a sync that signs the user out sends no
        // end-of-sync message.
        syncFromTheDiary(main, () -> !broadcast("KICK_USER_OUT").isEmpty());
        assertEquals(1, broadcast("KICK_USER_OUT").size());
        // Signing out resets the stored settings' revision to -1.
        assertEquals(-1L, ((Profile) new AppConfigDao(DatabaseUpgrader.database).query("").get(0)).revision);
        assertTrue(!synced());
    }

}
