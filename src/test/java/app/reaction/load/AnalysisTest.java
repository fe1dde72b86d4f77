/*
 * Robolectric tests of the symptom analysis. They build diaries of meals and nausea in the shared
 * database, open the activity and drive the results tab, the analysis settings, the date range
 * screen, the occurrences list, the result detail and the purchase screen the way a user does.
 * Afterwards they check the stored scores, settings and helper classes directly. Analysis and
 * chart loading finish on background threads, so the tests idle the main looper and sleep in
 * until() until the views are filled. The signIn method creates the user and day0; the after
 * method resets the database, the session and premium flags and the billing stub so no test sees
 * another's state.
 */
package app.reaction.load;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.camera.ReactionEventFragment;
import app.db.DatabaseUpgrader;
import app.db.dao.AnalysisConfigDao;
import app.db.dao.EventTypeStore;
import app.db.dao.IngestedDetailDao;
import app.db.dao.IngestedEventStore;
import app.db.dao.IngestedLinkDao;
import app.db.dao.IngestedStore;
import app.db.dao.ReactionDao;
import app.db.dao.ReactionEventDao;
import app.db.dao.ReactionEventTypeDao;
import app.db.dao.ScoreDao;
import app.db.dao.UserStore;
import app.diary.analysis.DateRangeHelper;
import app.diary.analysis.DiaryAnalysisTask;
import app.diary.analysis.ParentChildSyncTask;
import app.diary.analysis.ReactionScoreRepository;
import app.diary.analysis.SymptomTrendAnalyzer;
import app.model.AnalysisFilter;
import app.model.EventType;
import app.model.IngestedDetail;
import app.model.IngestedEntry;
import app.model.IngestedItem;
import app.model.IngestedRef;
import app.model.IngredientLink;
import app.model.Reaction;
import app.model.ReactionDetail;
import app.model.ReactionStat;
import app.model.TrackedEvent;
import app.model.UserSettings;

import chart.GraphicalView;

import com.teldanex.mysymptomsbase.rows.SymptomRowBarView;

import com.android.billingclient.api.BillingClient;
import com.mhs.mysymptoms.R;
import com.teldanex.mysymptoms.LitePremiumPurchaseListener;
import com.teldanex.mysymptoms.MySymptomsActivity;
import com.teldanex.mysymptoms.MySymptomsApplication;
import com.teldanex.mysymptoms.SessionManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The analysis from the running app: its settings, its run, the occurrences and the result detail
 * with its charts, and the premium purchase that lifts its limits; then the rules the scores rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalysisTest {
    /**
     * One hour and one day in milliseconds, added to day0 to place entries.
     */
    private static final long HOUR = 3600000L;
    private static final long DAY = 24 * HOUR;
    /**
     * Taken from the static field at setup; the purchase test replaces that field, and later code
     * there reads the static field directly.
     */
    private SQLiteDatabase db;
    private UserSettings user;
    private IngestedEntry nausea;
    /** Midnight 20 days ago. */
    private long day0;

    @Before
    public void signIn() {
        db = DatabaseUpgrader.database;
        user = new UserStore(db, SessionManager.createSessionStore()).createUser("jane", "secret1", "jane@example.com");
        // Nausea is looked up by name among the new user's symptom types; scores, settings and
        // occurrences are keyed by its id.
        nausea = (IngestedEntry) new ReactionEventTypeDao(db, session()).findWhere("user_id=" + user.id + " AND name='Nausea'").get(0);
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        midnight.add(Calendar.DATE, -20);
        day0 = midnight.getTimeInMillis();
    }

    @After
    public void closeDatabase() {
        DatabaseUpgrader.database.close();
        DatabaseUpgrader.database = null;
        SessionManager.getInstance().clearSession();
        MySymptomsApplication.sessionStarted = false;
        MySymptomsApplication.premiumUser = false;
        BillingClient.reset();
    }

    /**
     * Builds a new session store on each call; the DAOs take it as a constructor argument.
     */
    private static IngestedRef session() {
        return SessionManager.createSessionStore();
    }

    private IngestedItem item(String name) {
        return new IngestedStore(db, session()).findByName(name);
    }

    /** A breakfast of the item, as the entry screen stores it. */
    private void meal(String name, long time) {
        EventType breakfast = (EventType) new EventTypeStore(db).queryTypesByPosition("name=\"Breakfast\"").get(0);
        // The meal belongs to the test user and has empty notes.
        TrackedEvent meal = new TrackedEvent(session(), -1, new Date(), 0, false, null, new Date(time), "", breakfast.recordId, user.id);
        meal.id = new IngestedEventStore(db, session()).insertInTransaction(meal);
        IngestedItem food = item(name);
        // One detail of quantity 1 links the item's uuid to the new meal.
        new IngestedDetailDao(db, session()).insertDetailWithTransaction(new IngestedDetail(-1, 0, 0, 1f, food.uuid, meal.id, null));
        new ParentChildSyncTask().propagateOnce(food, food.uuid, 0, 0, 0);
    }

    /**
     * Stores a nausea event at the given time with duration 30 and the given intensity.
     */
    private void nausea(long time, int intensity) {
        Reaction event = new Reaction(-1, new Date(), 0, false, null, new Date(time), "", user.id);
        event.id = new ReactionEventDao(db, session()).insertEvent(event);
        new ReactionDao(db, session()).insertReactionInTransaction(new ReactionDetail(-1, 30, intensity, event.id, nausea.id, user.id));
    }

    /** Milk at 8:00 on days 0, 2, 4 and 6, each followed by nausea: 2 h later at 8, 3 h at 4, 8 h at 3, 1 h at 9. */
    private void milkDiary() {
        int[][] onsets = {{0, 2, 8}, {2, 3, 4}, {4, 8, 3}, {6, 1, 9}};
        for (int[] onset : onsets) {
            meal("Milk", day0 + onset[0] * DAY + 8 * HOUR);
            nausea(day0 + onset[0] * DAY + (8 + onset[1]) * HOUR, onset[2]);
        }
    }

    private static MySymptomsActivity mainScreen() {
        MySymptomsActivity main = Robolectric.buildActivity(MySymptomsActivity.class).setup().get();
        main.returnToMainScreen();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** Idles the main looper while background tasks run, until the condition holds. */
    private static void until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(5);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Lays the list out on a screen, so its rows are views. */
    private static ListView laidOut(Fragment screen, int id) {
        ListView list = (ListView) screen.getView().findViewById(id);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 3000);
        return list;
    }

    /**
     * The visible screen is the last fragment on the current tab's stack.
     */
    private static Fragment top(MySymptomsActivity main) {
        ArrayList stack = main.getTabStack(main.currentTab);
        return (Fragment) stack.get(stack.size() - 1);
    }

    private static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Reads the stored score row for the named item and nausea, or returns null when the analysis
     * wrote none.
     */
    private ReactionStat score(String name) {
        ArrayList scores = new ScoreDao(db).findWhere("ingesteduuid='" + item(name).uuid + "' AND reactioneventtype_id=" + nausea.id);
        return scores.isEmpty() ? null : (ReactionStat) scores.get(0);
    }

    /**
     * Id -1 stands for the settings not tied to a symptom; the date range tests read and set the
     * period through it.
     */
    private AnalysisFilter filter(long symptomId) {
        return new AnalysisConfigDao(db, session()).getOrCreate(symptomId, user.id);
    }

    /** The results tab's rows (date range, nausea, its items), once the analysis it runs is done. */
    private static ListView results(MySymptomsActivity main) throws InterruptedException {
        if (!"results".equals(main.currentTab)) {
            ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTabByTag("results");
        }
        shadowOf(Looper.getMainLooper()).idle();
        Fragment results = top(main);
        until(() -> ((ListView) results.getView().findViewById(R.id.sl_list)).getAdapter() != null);
        return laidOut(results, R.id.sl_list);
    }

    private static Object row(ListView results, int position) {
        return ((SymptomRowBarView) results.getAdapter().getItem(position)).data;
    }

    /** The occurrences list of milk and nausea, after the results tab ran the analysis. */
    private OccurrencesFragment openOccurrences(MySymptomsActivity main) throws InterruptedException {
        results(main);
        OccurrencesFragment occurrences = OccurrencesFragment.newInstance(item("Milk"), nausea);
        main.pushFragmentAnimated(occurrences, false);
        until(() -> occurrences.adapter != null && occurrences.adapter.getCount() > 0);
        return occurrences;
    }

    /** The result detail of milk and nausea, opened from the results tab, with both charts drawn. */
    private ResultDetailFragment openResultDetail(MySymptomsActivity main) throws InterruptedException {
        // Position 2 is the first item row, the top-scoring food.
        results(main).performItemClick(null, 2, 2);
        shadowOf(Looper.getMainLooper()).idle();
        ResultDetailFragment detail = (ResultDetailFragment) top(main);
        // Waits for both the histogram and trend charts to hold a view and for trends to be
        // loadable again, so later clicks act on a settled screen.
        until(() -> detail.getView() != null && ((ViewGroup) detail.getView().findViewById(R.id.srh_chart)).getChildCount() > 0
                && ((ViewGroup) detail.getView().findViewById(R.id.srt_chart)).getChildCount() > 0 && detail.trendsLoadable);
        return detail;
    }

    @Test
    public void configuredAnalysisRunsWithTheSymptomsWindowThresholdAndDateRange() throws Exception {
        // With this flag set the settings screen lists all five rows, as it does after a purchase;
        // without it only two show.
        MySymptomsApplication.sessionStarted = true;
        milkDiary();
        MySymptomsActivity main = mainScreen();
        results(main).performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        Fragment configure = top(main);
        assertEquals("CONFIGURE ANALYSIS FOR\nNausea", text(configure.getView(), R.id.sc_title));
        ListView rows = laidOut(configure, R.id.sc_list);
        assertEquals(5, rows.getAdapter().getCount());
        // Row 4 is the intensity threshold, which starts at 1.
        assertEquals("1", text(rows.getChildAt(4), R.id.ap_righttext));
        ((SeekBar) rows.getChildAt(1).findViewById(R.id.ap_seekbar)).setProgress(6);
        ((SeekBar) rows.getChildAt(4).findViewById(R.id.ap_seekbar)).setProgress(4);
        // Switches the threshold test from ">=" to "<", saved as greaterThan false.
        rows.getChildAt(4).findViewById(R.id.lessthan_button).performClick();
        // Row 3 toggles the intensity weighting off.
        rows.performItemClick(rows.getChildAt(3), 3, 3);
        assertEquals("OFF", text(laidOut(configure, R.id.sc_list).getChildAt(3), R.id.righttext));
        shadowOf(main).clickMenuItem(R.id.menu_r_config_done);
        shadowOf(Looper.getMainLooper()).idle();
        // Done pops the settings screen, leaving only the results screen on the tab.
        assertEquals(1, main.getTabStack(main.currentTab).size());
        AnalysisFilter settings = filter(nausea.id);
        assertEquals(6, settings.analysisWindow);
        assertEquals(5, settings.intensityThreshold);
        assertFalse(settings.greaterThan);
        assertFalse(settings.useIntensity);

        results(main).performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        ListView range = laidOut(top(main), R.id.dr_list);
        // Row 4 of the date range list opens the start date picker. Picking a date selects the
        // custom range, which row 3 then shows as checked.
        range.performItemClick(null, 4, 4);
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(day0 + DAY);
        picker.updateDate(start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("\u2713 Custom range", range.getAdapter().getItem(3));
        assertEquals(day0 + DAY, new DateRangeHelper(db, session()).getStartTime(filter(-1)));

        // Day 0 is before the range, day 4's onset is past the 6 h window and day 6's is above 5:
        // one suspect of 3 servings, of closeness 1 - 3 / 6, unweighted; the results show it on return.
        main.hideKeyboardAndPop();
        // 0.5 / 3 is about 0.167, shown as 17 percent.
        assertEquals(17, ((SymptomRowBarView) results(main).getAdapter().getItem(2)).percent);
        OccurrencesFragment occurrences = openOccurrences(main);
        ReactionStat milk = score("Milk");
        assertEquals(3, item("Milk").servingCount);
        assertEquals(1, milk.numberOfEventsAssoc);
        // Only the day 2 and day 4 nausea pass the "< 5" test and fall in the range. Day 6 has
        // intensity 9, and day 0 is before the start.
        assertEquals(2, milk.numberOfReactionEvents);
        assertEquals(0.5f / 3, milk.proxScore, 1e-5);
        // One suspect day gives three rows: its date, the milk and the nausea.
        assertEquals(3, occurrences.adapter.getCount());
    }

    @Test
    public void resultsTabListsTheFoodFollowedByTheSymptomAboveTheOtherOnceAndOpensItsDetail() throws Exception {
        milkDiary();
        // Bread with the first milk, then three times with no nausea in the day after it
        meal("Bread", day0 + 8 * HOUR);
        for (int day = 1; day < 6; day += 2) {
            meal("Bread", day0 + day * DAY + 8 * HOUR);
        }
        MySymptomsActivity main = mainScreen();
        ListView results = results(main);
        // Rows are date range, nausea, milk, bread; milk, always followed by nausea, ranks above
        // bread.
        assertEquals(4, results.getAdapter().getCount());
        assertEquals(nausea.id, ((IngestedEntry) row(results, 1)).id);
        assertEquals("Milk", ((IngestedItem) row(results, 2)).name);
        assertEquals("Bread", ((IngestedItem) row(results, 3)).name);
        assertEquals("Milk", openResultDetail(main).ingested.name);
    }

    @Test
    public void occurrencesAndResultDetailShowTheSuspectsAndChartsAsTheirListenersChoose() throws Exception {
        milkDiary();
        MySymptomsActivity main = mainScreen();
        ResultDetailFragment detail = openResultDetail(main);
        View screen = detail.getView();
        // Weights 0.8 * 22/24, 0.4 * 21/24, 0.3 * 16/24 and 0.9 * 23/24 over 4 servings
        assertEquals("Medium", text(screen, R.id.srd_score_text));
        assertEquals("Suspects: 4", text(screen, R.id.srd_suspect_suspects));
        assertEquals("Clear: 0", text(screen, R.id.srd_suspect_clear));
        assertEquals("4 events", text(screen, R.id.srd_confidence_events));
        assertEquals(">= 1", text(screen, R.id.intensity_threshold));
        // Onsets came 1, 2, 3 and 8 hours after the milk, so hour 8 holds one count and hour 4
        // none.
        assertEquals(1f, (Float) detail.hourCounts.get(8), 0f);
        assertEquals(0f, (Float) detail.hourCounts.get(4), 0f);
        assertTrue(((ViewGroup) screen.findViewById(R.id.srt_chart)).getChildAt(0) instanceof GraphicalView);
        assertEquals(4f, sum(detail.itemCounts), 0f);
        assertEquals(4f, sum(detail.symptomCounts), 0f);

        // Picking three months disables that button and enables the one-month button. All entries
        // lie within 20 days, so the item count stays 4.
        screen.findViewById(R.id.btn_3months).performClick();
        until(() -> detail.monthSpan == 3 && detail.trendsLoadable);
        assertFalse(screen.findViewById(R.id.btn_3months).isEnabled());
        assertTrue(screen.findViewById(R.id.btn_1month).isEnabled());
        assertEquals(4f, sum(detail.itemCounts), 0f);

        shadowOf(main).clickMenuItem(R.id.menu_events);
        shadowOf(Looper.getMainLooper()).idle();
        OccurrencesFragment occurrences = (OccurrencesFragment) top(main);
        // Each day: its date, the milk and the nausea after it
        until(() -> occurrences.adapter != null && occurrences.adapter.getCount() == 12);
        assertTrue(occurrences.adapter.getItem(0) instanceof Date);
        assertTrue(occurrences.adapter.getItem(1) instanceof TrackedEvent);
        occurrences.getView().findViewById(R.id.radio_all).performClick();
        // The list of all events holds 8 rows.
        until(() -> occurrences.adapter.getCount() == 8);
        // Row 1 is an event; opening it shows the reaction event screen.
        laidOut(occurrences, R.id.list).performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(top(main) instanceof ReactionEventFragment);

        // No nausea reaches 10: the suspect list empties again after the list of all events.
        AnalysisFilter settings = filter(nausea.id);
        // Saved directly in the database. The new occurrences screen reads it, and the results tab
        // uses it when it runs again.
        settings.intensityThreshold = 10;
        new AnalysisConfigDao(db, session()).saveWithTransaction(settings, true);
        OccurrencesFragment strict = OccurrencesFragment.newInstance(item("Milk"), nausea);
        main.pushFragmentAnimated(strict, false);
        shadowOf(Looper.getMainLooper()).idle();
        View progress = strict.getView().findViewById(R.id.progressBar);
        // Waits for the suspect load to end before switching lists, so the two loads do not
        // overlap.
        until(() -> progress.getVisibility() != View.VISIBLE);
        strict.getView().findViewById(R.id.radio_all).performClick();
        until(() -> strict.adapter.getCount() == 8);
        strict.getView().findViewById(R.id.radio_suspect).performClick();
        until(() -> progress.getVisibility() != View.VISIBLE);
        assertEquals(0, strict.adapter.getCount());
        // Back on the results tab the analysis runs again: nausea is listed with no suspect.
        main.popBackStackTo(0);
        // Only the date range and nausea rows remain, since milk now has no associated event.
        assertEquals(2, results(main).getAdapter().getCount());
        assertEquals(0, score("Milk").numberOfEventsAssoc);
    }

    /**
     * Adds up the Float values of a count table; the charts' tables map hours or days to counts.
     */
    private static float sum(Hashtable counts) {
        float total = 0;
        for (Object count : counts.values()) {
            total += (Float) count;
        }
        return total;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void histogramBarsStandWhereTheRendererPutsTheirHours() throws Exception {
        milkDiary();
        MySymptomsActivity main = mainScreen();
        ResultDetailFragment detail = openResultDetail(main);
        GraphicalView histogram = (GraphicalView) ((ViewGroup) detail.getView().findViewById(R.id.srh_chart)).getChildAt(0);
        int width = 565;
        int height = 300;
        histogram.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        histogram.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        histogram.draw(new Canvas(bitmap));
        // ResultDetailFragment's renderer: margins 20, 80, 15, 80; x from -0.5 to 48; y from 0 to 5;
        // bars 8 px wide centred on their hour. Onsets came 1, 2, 3 and 8 hours after the milk.
        int bar = detail.getResources().getColor(R.color.results_score);
        float left = 80;
        // (565 - 160) / 48.5 is about 8.35 px per hour. Hour 1's bar centre is 80 + 1.5 * 8.35,
        // about 92.5, so x = 93.
        float hourWidth = (width - 160) / 48.5f;
        float bottom = height - 15;
        // (285 - 20) / 5 = 53 px per count. Each bar is one count high, so half a unit above the
        // axis lies inside it and one and a half units lies above it.
        float unitHeight = (bottom - 20) / 5;
        for (int hour : new int[] {1, 2, 3, 8}) {
            int x = Math.round(left + (hour + 0.5f) * hourWidth);
            assertEquals("hour " + hour, bar, bitmap.getPixel(x, Math.round(bottom - unitHeight / 2)));
            assertNotEquals("hour " + hour, bar, bitmap.getPixel(x, Math.round(bottom - unitHeight * 1.5f)));
        }
        // No onset came 6 or 10 hours after the milk, so those columns hold no bar.
        for (int hour : new int[] {6, 10}) {
            assertNotEquals("hour " + hour, bar, bitmap.getPixel(Math.round(left + (hour + 0.5f) * hourWidth), Math.round(bottom - unitHeight / 2)));
        }
    }

    @Test
    public void purchaseFromTheMoreTabIsRefusedUntilApprovedAndKeptAcrossANewStart() throws Exception {
        // The billing stub offers the premium product at this price, which the buy button shows
        // once loaded.
        BillingClient.offerProduct(LitePremiumPurchaseListener.PREMIUM_SKU, "£2.99");
        MySymptomsActivity main = mainScreen();
        ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTabByTag("more");
        shadowOf(Looper.getMainLooper()).idle();
        laidOut(top(main), R.id.sl_list).performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        PurchaseFragment purchase = (PurchaseFragment) top(main);
        until(() -> text(purchase.getView(), R.id.buyButton).equals("Purchase for £2.99"));
        // The stub approves only a purchase flagged by approveNextPurchase, so this first attempt
        // is refused.
        purchase.getView().findViewById(R.id.reloadButton).performClick();
        purchase.getView().findViewById(R.id.buyButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Purchase not completed", shadowOf(refused).getTitle());
        // Confirming the refusal pops the purchase screen, leaving the More list alone on the tab.
        refused.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, main.getTabStack(main.currentTab).size());
        assertFalse(MySymptomsApplication.sessionStarted);

        // Without premium the analysis settings hold the window only.
        main.pushFragmentAnimated(ConfigureAnalysisFragment.newInstance(nausea), false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, ((ListView) top(main).getView().findViewById(R.id.sc_list)).getAdapter().getCount());

        // Only a purchase the store approves unlocks them.
        main.hideKeyboardAndPop();
        shadowOf(Looper.getMainLooper()).idle();
        laidOut(top(main), R.id.sl_list).performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // Flags the next purchase as approved, so the second tap on Buy succeeds and sets
        // sessionStarted.
        BillingClient.approveNextPurchase();
        top(main).getView().findViewById(R.id.buyButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Thank you", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertTrue(MySymptomsApplication.sessionStarted);

        // The store keeps the upgrade: a new start of the application and the activity unlocks it.
        MySymptomsApplication.sessionStarted = false;
        MySymptomsApplication.premiumUser = false;
        DatabaseUpgrader.database.close();
        DatabaseUpgrader.database = null;
        RuntimeEnvironment.getApplication().onCreate();
        MySymptomsActivity restarted = mainScreen();
        assertTrue(MySymptomsApplication.premiumUser);
        restarted.pushFragmentAnimated(ConfigureAnalysisFragment.newInstance(nausea), false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, ((ListView) top(restarted).getView().findViewById(R.id.sc_list)).getAdapter().getCount());
    }

    @Test
    public void scoresCountSuspectsWithinTheWindowThroughRecipesAndTheHistogramKeepsToIt() throws Exception {
        // Toast is a recipe holding 1 bread, so each toast serving also counts as a bread serving.
        IngestedItem toast = new IngestedItem();
        toast.name = "Toast";
        toast.locale = session().uuid;
        new IngestedStore(db, session()).insertInTransaction(toast);
        new IngestedLinkDao(db, session()).insertLinkInTransaction(new IngredientLink(-1, toast.uuid, item("Bread").uuid, 1f, null, session().uuid));
        // Toast with nausea exactly one window (24 h) later; bread with nausea 1 ms past it; bread
        // with nausea 1 h later.
        meal("Toast", day0 + 8 * HOUR);
        // 32 h after day0 is exactly 24 h after the toast, the end of the default window; the
        // stored score still counts it as associated.
        nausea(day0 + 32 * HOUR, 5);
        meal("Bread", day0 + 3 * DAY + 8 * HOUR);
        // One millisecond past the 24 h window, so this nausea is not associated with the day-3
        // bread.
        nausea(day0 + 4 * DAY + 8 * HOUR + 1, 5);
        meal("Bread", day0 + 10 * DAY + 8 * HOUR);
        nausea(day0 + 10 * DAY + 9 * HOUR, 2);
        AtomicReference<Boolean> finished = new AtomicReference<>();
        // The callback receives true when the analysis completes.
        new DiaryAnalysisTask(db, null, finished::set).execute();
        until(() -> finished.get() != null);
        assertTrue(finished.get());

        // Three servings: one through the toast recipe, two as plain bread.
        assertEquals(3, item("Bread").servingCount);
        ReactionStat bread = score("Bread");
        assertEquals(2, bread.numberOfEventsAssoc);
        assertEquals(3, bread.numberOfReactionEvents);
        // Two of the three nausea events are associated: the toast one at exactly 24 h and the
        // day-10 one after 1 h.
        assertEquals(2f, bread.ingestedInReactions, 0f);
        float lastCloseness = 1 - 1 / 24f;
        // Only the day-10 onset adds weight: closeness 1 - 1/24 times intensity weight 0.2
        // (intensity 2). The toast onset at 24 h has closeness 0. The total is divided by 3
        // servings here, by 2 associations for the average, and mean is closeness over 2.
        assertEquals(lastCloseness * 0.2f / 3, bread.proxScore, 1e-5);
        assertEquals(lastCloseness * 0.2f / 2, bread.averageScore, 1e-5);
        assertEquals(lastCloseness / 2, bread.mean, 1e-5);
        assertEquals(0.06f, bread.confidenceRating, 1e-5);
        assertFalse(bread.causal);
        ReactionStat toastScore = score("Toast");
        assertEquals(1, toastScore.numberOfEventsAssoc);
        // Its only onset lies at exactly 24 h, so closeness and score are 0.
        assertEquals(0f, toastScore.proxScore, 0f);
        ArrayList symptoms = new ReactionScoreRepository(db).refreshReportCounts(0);
        assertEquals(1, symptoms.size());
        assertEquals(3, ((IngestedEntry) symptoms.get(0)).rank);

        // Hours from each bread to the nausea after it, within the window only
        Hashtable hours = new SymptomTrendAnalyzer(db).countEventsByInterval(item("Bread"), nausea, 60, 48 * 60);
        assertEquals(2f, sum(hours), 0f);
        assertEquals(1f, (Float) hours.get(24), 0f);
        // The toast meal counts as bread: 24 h to its nausea, and 1 h on day 10. The day-3 onset
        // past the window is left out.
        assertEquals(1f, (Float) hours.get(1), 0f);
    }

    @Test
    public void dateRangePresetsBoundTheAnalysisPeriod() {
        // An unset range gives -1 for both bounds.
        AnalysisFilter range = filter(-1);
        DateRangeHelper helper = new DateRangeHelper(db, session());
        assertEquals(-1, helper.getStartTime(range));
        assertEquals(-1, helper.getEndTime(range));
        // Preset 3 is the custom range: the start is rounded down to midnight (day0 + 15 h gives
        // day0), and the end is kept as stored.
        range.periodPreset = 3;
        range.startAnalysisDate = day0 + 15 * HOUR;
        range.endAnalysisDate = day0 + 5 * DAY;
        assertEquals(day0, helper.getStartTime(range));
        assertEquals(day0 + 5 * DAY, helper.getEndTime(range));
        for (int preset = 1; preset <= 2; preset++) {
            Calendar back = Calendar.getInstance();
            back.setTimeInMillis(day0);
            // day0 plus 20 days is today's midnight. Presets 1 and 2 start 6 and 3 months before
            // it.
            back.add(Calendar.DATE, 20);
            back.add(Calendar.MONTH, preset == 1 ? -6 : -3);
            range.periodPreset = preset;
            assertEquals(back.getTimeInMillis(), helper.getStartTime(range));
        }
        // Presets other than custom end at the current time, checked to within a minute.
        assertTrue(Math.abs(helper.getEndTime(range) - System.currentTimeMillis()) < 60000);
    }
}
