package app.ui.dialogs;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.db.DatabaseUpgrader;
import app.db.dao.IngestedCategoryDao;
import app.db.dao.UserStore;
import app.export.ItemStore;
import app.model.IngestedItem;
import app.model.IngredientLink;
import app.model.OrderedItem;
import app.model.UserSettings;
import app.net.ApiClient;

import com.mhs.mysymptoms.R;
import com.teldanex.mysymptoms.MySymptomsActivity;
import com.teldanex.mysymptoms.SessionManager;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import server.CloudServer;

/**
 * The signed-in main screen, with the cloud server stand-in, that the screens of these tests are
 * reached from, and what a user does there: switch tabs, search, tap, pick menu items and dialog
 * buttons.
 */
public abstract class ScreenTestBase {
    /**
     * Static: one server for all tests of a class, started before the first and stopped after the
     * last.
     */
    protected static CloudServer server;
    protected MySymptomsActivity main;
    protected UserSettings user;

    @BeforeClass
    public static void startServer() throws Exception {
        server = CloudServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void signIn() throws Exception {
        // The user is created before the activity is built and comes back signed in.
        user = new UserStore(DatabaseUpgrader.database, SessionManager.createSessionStore()).createUser("jane", "secret1", "jane@example.com");
        main = Robolectric.buildActivity(MySymptomsActivity.class).setup().get();
        main.returnToMainScreen();
        settle();
    }

    @After
    public void closeDatabase() {
        // Closes the shared static database and drops the reference. The session is cleared so
        // that no user carries over into the next test.
        DatabaseUpgrader.database.close();
        DatabaseUpgrader.database = null;
        SessionManager.getInstance().clearSession();
    }

    /** Saves a new item of the category, with these ingredients, as the item screen's save does. */
    protected static IngestedItem newItem(String name, String category, IngestedItem... ingredients) {
        // Each ingredient is linked with quantity 1. The parent uuid is left unset here.
        ArrayList links = new ArrayList();
        for (IngestedItem ingredient : ingredients) {
            IngredientLink link = new IngredientLink();
            link.childUuid = ingredient.uuid;
            link.quantity = 1;
            links.add(link);
        }
        IngestedItem item = new IngestedItem();
        item.name = name;
        // A plain item, not a recipe, so its MY RECIPE row reads "No".
        item.notRecipe = true;
        // The category must exist under exactly this name; get(0) throws otherwise.
        item.category2 = ((OrderedItem) new IngestedCategoryDao(DatabaseUpgrader.database).queryCategories("name=\"" + category + "\"").get(0)).recordId;
        new ItemStore(DatabaseUpgrader.database, SessionManager.createSessionStore()).save(null, item, links, ItemChangeType.NEW_ITEM, false);
        // Callers read the uuid from the returned item.
        return item;
    }

    /** A food that another user created and the sync sent to the cloud's item database. */
    protected static void shareOnline(String name, String barcode) throws Exception {
        IngestedItem item = newItem(name, "Foods");
        item.barcode = barcode;
        // Posted to the server, then the local row is deleted, so the item exists only online.
        new ApiClient(null).postJson(server.url(), "/public/item/ss/", item.toJson(SessionManager.createSessionStore()).toString(), false);
        DatabaseUpgrader.database.execSQL("DELETE FROM ingested WHERE uuid=?", new Object[] {item.uuid});
    }

    /**
     * The number of rows the query returns. The SQL is run as given, with no arguments.
     */
    protected static int count(String sql) {
        Cursor c = DatabaseUpgrader.database.rawQuery(sql, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    /** Runs the main looper, with time passing, while background tasks finish. */
    protected static void settle() throws InterruptedException {
        // 15 rounds of 100 ms looper time each, plus a 10 ms real sleep. That is 1.5 s of posted
        // time and about 150 ms of real time for background threads to post their results.
        for (int i = 0; i < 15; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    protected void openTab(String tag) throws InterruptedException {
        ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTabByTag(tag);
        settle();
    }

    /** The item search of an organizer category. */
    protected void openCategory(String category) throws InterruptedException {
        openTab("organizer");
        tapRow((ListView) main.findViewById(R.id.so_list), category);
    }

    protected void search(String text) throws InterruptedException {
        ((EditText) main.findViewById(R.id.search_text)).setText(text);
        settle();
    }

    protected ListView results() {
        return (ListView) main.findViewById(R.id.searchable_list);
    }

    /** The detail screen of a food, found by the organizer's search. */
    protected void openFromOrganizer(String name) throws InterruptedException {
        openCategory("Foods");
        search(name);
        tapRow(results(), name);
    }

    /** The screen on top of the current tab. */
    protected Fragment top() {
        // The last entry of the current tab's stack. This throws if the stack is empty.
        ArrayList stack = main.getTabStack(main.currentTab);
        return (Fragment) stack.get(stack.size() - 1);
    }

    protected void back() throws InterruptedException {
        main.onBackPressed();
        settle();
    }

    protected void menu(int id) throws InterruptedException {
        shadowOf(main).clickMenuItem(id);
        settle();
    }

    protected static void click(View view) throws InterruptedException {
        view.performClick();
        settle();
    }

    /** Taps the nearest view that listens for taps around the text shown on the current screen. */
    protected void tap(String text) throws InterruptedException {
        View view = withText(main.findViewById(R.id.tabcontent), text);
        // Walks up from the text to the first ancestor with a click listener. It fails with a
        // NullPointerException if the text is not shown or no ancestor listens.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        click(view);
    }

    /** Taps the row of the list whose view shows the text. */
    protected static void tapRow(ListView list, String text) throws InterruptedException {
        for (int i = 0; i < list.getCount(); i++) {
            // A new row view is built for each position and passed to performItemClick.
            View row = list.getAdapter().getView(i, null, list);
            if (withText(row, text) != null) {
                list.performItemClick(row, i, list.getItemIdAtPosition(i));
                settle();
                return;
            }
        }
        // Fails the test, naming the text that no row showed.
        throw new AssertionError("no row " + text);
    }

    /** The view under root showing exactly this text, or null. */
    protected static View withText(View root, String text) {
        // Matches the whole text exactly, searching depth first, and returns the first view found.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = withText(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    protected static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    protected static CharSequence dialogTitle() {
        return shadowOf(dialog()).getTitle();
    }

    /** Presses a button (AlertDialog.BUTTON_POSITIVE, ...) of the latest dialog. */
    protected static void press(int button) throws InterruptedException {
        // Acts on the latest alert dialog; this fails if none has been shown.
        dialog().getButton(button).performClick();
        settle();
    }
}
