/*
 * Builds real items, ingredient links and loops with the base class's helpers and the link DAO,
 * opens the organizer screens on top of them, and checks the result both on screen and with SQL
 * counts over ingested and ingestedtoingested. The duplicate test shows that replacing an item
 * deletes it and points its uses at the kept item. The loop test shows that removing one link of a
 * two-item loop clears the issue list.
 */
package app.ui.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.db.DatabaseUpgrader;
import app.db.dao.IngestedLinkDao;
import app.model.IngestedItem;
import app.model.IngredientLink;
import app.report.ui.WebFragment2;

import com.mhs.mysymptoms.R;
import com.teldanex.mysymptoms.SessionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The organizer tab, duplicate items and ingredient loop issues.
 */
@RunWith(RobolectricTestRunner.class)
public class OrganizerTest extends ScreenTestBase {

    /**
     * A fresh view from the adapter with no recycled view, so any position can be read, including
     * rows not currently laid out by the list.
     */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void organizerTabListsTheCategoriesThenSymptomsAndOpensTheirScreens() throws Exception {
        openTab("organizer");
        assertTrue(top() instanceof OrganizerFragment);
        assertEquals("Organizer", main.getSupportActionBar().getTitle());
        ListView list = (ListView) main.findViewById(R.id.so_list);
        // Foods is the second row; the last two rows are the OUTCOMES heading and then Symptoms.
        assertNotNull(withText(row(list, 1), "Foods"));
        assertNotNull(withText(row(list, list.getCount() - 2), "OUTCOMES"));
        assertNotNull(withText(row(list, list.getCount() - 1), "Symptoms"));

        tapRow(list, "Drinks");
        assertTrue(top() instanceof SearchFragment);
        assertEquals("Drinks", main.getSupportActionBar().getTitle());
        back();
        // The info button opens a WebFragment2 screen.
        click(main.findViewById(R.id.infoButton));
        assertTrue(top() instanceof WebFragment2);
    }

    @Test
    public void duplicatesAreItemsOfTheSameNameAndReplacingMovesTheirUseToTheKeptOne() throws Exception {
        IngestedItem kept = newItem("Soy milk", "Drinks");
        IngestedItem copy = newItem("Soy milk", "Drinks");
        IngestedItem other = newItem("Soy milk", "Drinks");
        // Shares only a prefix with the other items, so it is not a duplicate: with it, the screen
        // still has 6 rows, 2 of them duplicates.
        newItem("Soy milk shake", "Drinks");
        // Latte uses the copy as an ingredient, so the test can check that this link moves to the
        // kept item.
        IngestedItem latte = newItem("Latte", "Drinks", copy);
        openTab("organizer");
        main.pushFragmentAnimated(DuplicateItemsFragment.newInstance(kept.uuid, kept.name), false);
        settle();
        ListView list = (ListView) main.findViewById(R.id.sc_list);
        // ITEM TO KEEP, the kept item, ITEMS TO REPLACE, the two duplicates, the replace button
        assertEquals(6, list.getCount());
        // Row 3 is the first item to replace, and it is the copy.
        assertEquals(copy.uuid, ((TextView) row(list, 3).findViewById(R.id.uuid)).getText());
        // Only the copy is selected, so the other duplicate must survive the replace.
        list.performItemClick(row(list, 3), 3, 3);
        click(withText(list, "REPLACE ITEMS"));

        assertEquals(0, count("SELECT * FROM ingested WHERE uuid='" + copy.uuid + "'"));
        assertEquals(1, count("SELECT * FROM ingested WHERE uuid='" + other.uuid + "'"));
        // The replace has rewritten Latte's ingredient link from the copy to the kept item.
        assertEquals(1, count("SELECT * FROM ingestedtoingested WHERE ingestedparentuuid='" + latte.uuid + "' AND ingestedchilduuid='" + kept.uuid + "'"));
    }

    @Test
    public void loopIssuesListEachIngredientLoopAndRemovingALinkEndsIt() throws Exception {
        IngestedItem mix = newItem("Pancake mix", "Foods");
        IngestedItem pancake = newItem("Pancake", "Foods", mix);
        IngredientLink back = new IngredientLink();
        back.parentUuid = mix.uuid;
        back.childUuid = pancake.uuid;
        back.quantity = 1;
        // The pancake contains the mix and the mix now contains the pancake, which makes a loop of
        // two items.
        new IngestedLinkDao(DatabaseUpgrader.database, SessionManager.createSessionStore()).insertLinkInTransaction(back);

        LoopIssueFragment issues = new LoopIssueFragment();
        issues.show(main.getSupportFragmentManager(), "issues");
        settle();
        ListView list = (ListView) issues.getDialog().findViewById(R.id.itemListView);
        // the header, the loop found from each of its two items, the footer
        assertEquals(4, list.getCount());
        // The message view stays hidden while any loop is listed.
        assertEquals(View.GONE, issues.getDialog().findViewById(R.id.messageView).getVisibility());
        // Opens the details of the first loop, which show under the tag Issue.
        click(row(list, 1).findViewById(R.id.fix_button));

        LoopDetailFragment detail = (LoopDetailFragment) main.getSupportFragmentManager().findFragmentByTag("Issue");
        ListView associations = (ListView) detail.getDialog().findViewById(R.id.assocListView);
        assertNotNull(withText(row(associations, 1), "contains"));
        // Deletes the link on row 2; the confirmation dialog must be accepted before it is
        // removed.
        click(row(associations, 2).findViewById(R.id.delete_button));
        assertEquals("Remove Item Association", dialogTitle());
        press(AlertDialog.BUTTON_POSITIVE);

        // Once no loop remains, the message view shows and one of the two links is left.
        assertEquals(View.VISIBLE, issues.getDialog().findViewById(R.id.messageView).getVisibility());
        assertEquals(1, count("SELECT * FROM ingestedtoingested"));
    }
}
