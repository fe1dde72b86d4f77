/*
 * Each test starts from the signed-in main screen and works only through ScreenTestBase helpers,
 * which type or tap and then settle the main looper, so every assertion reads the screen or the
 * database after background searches and saves have run. Online results come from items that
 * shareOnline posts to the class's cloud server and then deletes locally, so they can only be
 * found by the online search. Outcomes are checked both on screen, with withText on the results
 * list, and in the database with SQL row counts.
 */
package app.ui.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import app.camera.EventFragment;
import app.db.DatabaseUpgrader;
import app.db.dao.EventTypeStore;
import app.db.dao.IngestedEventStore;
import app.db.dao.IngestedStore;
import app.model.EventType;
import app.model.IngestedItem;
import app.model.TrackedEvent;

import com.mhs.mysymptoms.R;
import com.sun.net.httpserver.HttpServer;
import com.teldanex.mysymptoms.MySymptomsApplication;
import com.teldanex.mysymptoms.SessionManager;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The item search: local and online results, a new item when none matches, the pick into an
 * entry, and which items a search finds.
 */
@RunWith(RobolectricTestRunner.class)
public class ItemSearchTest extends ScreenTestBase {

    /** The item search of a breakfast in today's diary, as its entry screen opens it. */
    private EventFragment openMealSearch() throws InterruptedException {
        // Takes the first event type named Breakfast; get(0) throws if the store returns none, so
        // the factory data must contain it.
        EventType breakfast = (EventType) new EventTypeStore(DatabaseUpgrader.database).queryTypesByPosition("name=\"Breakfast\"").get(0);
        // Stores a breakfast event dated now for the signed-in user, which is what gives today's
        // diary a BREAKFAST row to tap.
        new IngestedEventStore(DatabaseUpgrader.database, SessionManager.createSessionStore()).insertInTransaction(
                new TrackedEvent(SessionManager.createSessionStore(), -1, new Date(), 0, false, null, new Date(), "", breakfast.recordId, user.id));
        // Returning to the main screen and settling lets the diary list include the event just
        // inserted before its row is tapped.
        main.returnToMainScreen();
        settle();
        tapRow((ListView) main.findViewById(R.id.diaryList), "BREAKFAST");
        // Kept before tapping Add... so a caller can check that picking a result brings this same
        // entry screen back on top.
        EventFragment entry = (EventFragment) top();
        tap("Add...");
        return entry;
    }

    @Test
    public void noMatchCreatesANewItemThatTheSearchThenFinds() throws Exception {
        openCategory("Foods");
        search("apple pie");
        // Before the add, the local search has no Apple pie.
        assertNull(withText(results(), "Apple pie"));
        // The new item takes the search text capitalised: typing "apple pie" gives the name "Apple
        // pie".
        click(main.findViewById(R.id.addItemButton));
        assertEquals("Apple pie", ((EditText) main.findViewById(R.id.rit_text)).getText().toString());
        menu(R.id.done);
        // Saving a new item asks whether to share it; the negative button keeps it local, which is
        // why the count below requires isincloud=0.
        assertEquals("Please share this item with the mySymptoms community.", dialogTitle());
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(1, count("SELECT * FROM ingested WHERE name='Apple pie' AND isincloud=0"));

        // After the save, the category search is back on top and can be searched again.
        assertTrue(top() instanceof SearchFragment);
        search("Apple");
        assertNotNull(withText(results(), "Apple pie"));
    }

    @Test
    public void onlineResultOpensAsAStoredItem() throws Exception {
        // The item now exists only in the cloud's database, because shareOnline deletes the local
        // row.
        shareOnline("Banana bread", null);
        openCategory("Foods");
        search("banana");
        // The "Search for:" row is what sends the text to the online search; before it, only local
        // results are listed.
        tapRow(results(), "Search for: banana");
        tapRow(results(), "Banana bread");
        assertTrue(top() instanceof ItemDetailFragment);
        assertEquals("Banana bread", ((EditText) main.findViewById(R.id.rit_text)).getText().toString());
        // Opening the online result stores exactly one local row for it.
        assertEquals(1, count("SELECT * FROM ingested WHERE name='Banana bread'"));
    }

    @Test
    public void mealSearchPicksTheResultIntoTheEntry() throws Exception {
        shareOnline("Rye crackers", null);
        EventFragment entry = openMealSearch();
        search("rye");
        tapRow(results(), "Search for: rye");
        // The add icon sits in the same row as the name text, so it is found from the text view's
        // parent.
        click(((View) withText(results(), "Rye crackers").getParent()).findViewById(R.id.addIcon));
        assertSame(entry, top());
        assertNotNull(withText(main.findViewById(R.id.tabcontent), "Rye crackers"));
    }

    @Test
    public void aServerMessageInsteadOfResultsShowsServiceUnavailable() throws Exception {
        // The item database down for maintenance: every request is answered with a message.
        HttpServer down = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Every path is answered with status 503 and a JSON body whose message field is what the
        // dialog is expected to show.
        down.createContext("/", exchange -> {
            byte[] body = "{\"message\":\"Down for maintenance\"}".getBytes("UTF-8");
            exchange.sendResponseHeaders(503, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        down.start();
        // Port 0 let the system choose a free port, read back here so that the app's cloud
        // requests go to this server.
        MySymptomsApplication.cloudBaseUrl = "http://127.0.0.1:" + down.getAddress().getPort();
        try {
            openCategory("Foods");
            search("kale");
            tapRow(results(), "Search for: kale");
            assertEquals("Service Unavailable", dialogTitle());
            assertEquals("Down for maintenance", shadowOf(dialog()).getMessage());
            press(AlertDialog.BUTTON_NEGATIVE);
            assertFalse(dialog().isShowing());
        } finally {
            down.stop(0);
            // Restored in finally so that, even after a failed assertion, later tests in the class
            // reach the shared cloud server again.
            MySymptomsApplication.cloudBaseUrl = server.url();
        }
    }

    @Test
    public void searchFindsWordStartsOfLiveItemsInTheScreensCategories() throws Exception {
        // Items spread over three categories, plus one deleted item, show which matches a
        // category's search leaves out.
        newItem("Green tea", "Drinks");
        newItem("Teacake", "Foods");
        newItem("Steak", "Foods");
        newItem("Tea extract", "Supplements");
        IngestedItem gone = newItem("Tea bread", "Foods");
        gone.deleted = true;
        // Only the deleted flag is written back, so Tea bread stays in the table but no longer
        // counts as live.
        new IngestedStore(DatabaseUpgrader.database, SessionManager.createSessionStore()).updateMarked(gone);

        openCategory("Drinks");
        search("tea");
        assertNotNull(withText(results(), "Green tea"));
        assertNull(withText(results(), "Teacake"));
        back();
        tapRow((ListView) main.findViewById(R.id.so_list), "Foods");
        search("tea");
        assertNotNull(withText(results(), "Teacake"));
        // Steak contains "tea" only in the middle of its word, so a search that matches word
        // starts leaves it out while Teacake is found.
        assertNull(withText(results(), "Steak"));
        assertNull(withText(results(), "Tea bread"));
        assertNull(withText(results(), "Green tea"));
        // With no match, the list shows a hint row instead of results.
        search("zz");
        assertNotNull(withText(results(), "No match - enter more characters"));

        // A meal's search looks in foods, drinks and supplements.
        openTab("diary");
        openMealSearch();
        search("tea");
        assertNotNull(withText(results(), "Green tea"));
        assertNotNull(withText(results(), "Teacake"));
        assertNotNull(withText(results(), "Tea extract"));
    }
}
