/*
 * Robolectric tests of the item screen, built on the helpers of ScreenTestBase. Each test seeds
 * items in the database, opens one from the Organizer or a category, and drives rows, menus and
 * dialogs by their visible text. It then checks the outcome with SQL row counts, store lookups or
 * the fake server's records. The tests cover saving an edited item, which marks the old row
 * deleted and makes a new version, along with the share choice written to isincloud, deletes that
 * strip an item from recipes, and duplicate folding.
 */
package app.ui.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.db.DatabaseUpgrader;
import app.db.dao.IngestedLinkDao;
import app.db.dao.IngestedStore;
import app.db.dao.ServingSizeDao;
import app.model.FoodItem;
import app.model.IngestedItem;
import app.model.IngredientLink;
import app.model.UserSettings;

import com.mhs.mysymptoms.R;
import com.teldanex.mysymptoms.SessionManager;

import java.util.Date;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The item screen: editing an item, its ingredients, brand and serving sizes; sharing, reporting,
 * deleting and the checks before a save.
 */
@RunWith(RobolectricTestRunner.class)
public class ItemDetailTest extends ScreenTestBase {

    @Test
    public void editsBrandIngredientAndQuantityIntoANewVersionThatKeepsTheServingSizes() throws Exception {
        // Seeds a serving size named "slice" whose item is the pie, so the test can check that it
        // follows the pie to its new version.
        IngestedItem pie = newItem("Apple pie", "Foods");
        FoodItem slice = new FoodItem();
        slice.uuid = UUID.randomUUID().toString();
        slice.lastModified = new Date();
        slice.name = "slice";
        slice.item = pie.uuid;
        slice.barcode = SessionManager.createSessionStore().uuid;
        new ServingSizeDao(DatabaseUpgrader.database, SessionManager.createSessionStore()).save(slice);
        IngestedItem flour = newItem("Flour", "Foods");

        openFromOrganizer("Apple pie");
        // Add... opens a search screen. The add icon in Flour's result row puts Flour in as an
        // ingredient and returns to the item screen.
        tap("Add...");
        assertTrue(top() instanceof SearchFragment);
        search("Flo");
        click(((View) withText(results(), "Flour").getParent()).findViewById(R.id.addIcon));
        assertTrue(top() instanceof ItemDetailFragment);
        // The quantity dialog sets the new ingredient's amount to 2.
        tap("Quantity");
        Dialog quantity = ShadowDialog.getLatestDialog();
        ((EditText) quantity.findViewById(R.id.qtyEditText)).setText("2");
        click(quantity.findViewById(R.id.saveButton));
        ((EditText) main.findViewById(R.id.autocomplete)).setText("Granny's");
        menu(R.id.done);
        // Done raises two dialogs, and negative is pressed on both. The checks below still find
        // the old item deleted and a new version with the edits.
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("Modified Item", dialogTitle());
        press(AlertDialog.BUTTON_NEGATIVE);
        // Back on the Organizer's item list it was opened from.
        assertTrue(top() instanceof SearchFragment);

        IngestedStore items = new IngestedStore(DatabaseUpgrader.database, SessionManager.createSessionStore());
        assertTrue(items.findByUuid(pie.uuid).deleted);
        // Filtering on deleted=0 picks out the new version among same-named rows.
        IngestedItem version = (IngestedItem) items.query("name='Apple pie' AND deleted=0", null).get(0);
        assertEquals("Granny's", version.brand);
        assertEquals(1, version.ingredientCount);
        IngredientLink link = (IngredientLink) new IngestedLinkDao(DatabaseUpgrader.database, SessionManager.createSessionStore())
                .findLinks("ingestedparentuuid='" + version.uuid + "'").get(0);
        assertEquals(flour.uuid, link.childUuid);
        // A delta of 0 demands exactly 2.
        assertEquals(2f, link.quantity, 0f);
        // The serving size must now be attached to the new version's uuid.
        assertEquals(1, count("SELECT * FROM servingsize WHERE ingesteduuid='" + version.uuid + "' AND name='slice'"));
    }

    @Test
    public void reportSendsTheCommentToTheServer() throws Exception {
        IngestedItem pie = newItem("Apple pie", "Foods");
        openFromOrganizer("Apple pie");
        tap("Report");
        assertTrue(top() instanceof ReportItemFragment);
        ((EditText) main.findViewById(R.id.edittext)).setText("Has \"nuts\"");
        click(main.findViewById(R.id.sendreport));
        assertEquals("Thank you for reporting this item.", dialogTitle());
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(top() instanceof ItemDetailFragment);
        // The report reaches the server asynchronously, so this polls up to 50 settle rounds until
        // the fake server has a record.
        for (int i = 0; i < 50 && server.reportedItems().isEmpty(); i++) {
            settle();
        }
        assertEquals(pie.uuid, server.reportedItems().get(0).getString("item"));
        assertEquals("Has \"nuts\"", server.reportedItems().get(0).getString("comment"));
    }

    /**
     * Types the name into the search field, presses the item or recipe add button, then Done.
     */
    private void createAndSave(String name, int button) throws InterruptedException {
        search(name);
        click(main.findViewById(button));
        menu(R.id.done);
    }

    @Test
    public void sharingIsAskedUntilAlwaysIsTickedAndRecipesAndNamelessItemsAreNotShared() throws Exception {
        openCategory("Foods");
        // An empty name only raises a toast, and no row with an empty name is stored.
        createAndSave("", R.id.addItemButton);
        assertEquals("Please provide a name", ShadowToast.getTextOfLatestToast());
        assertEquals(0, count("SELECT * FROM ingested WHERE name=''"));
        back();

        // The name is saved as "Tea cake". Choosing list entry 0 in the share dialog and
        // confirming stores isincloud=3, sets alwaysShare and clears alwaysAsk.
        createAndSave("tea cake", R.id.addItemButton);
        dialog().getListView().performItemClick(null, 0, 0);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, count("SELECT * FROM ingested WHERE name='Tea cake' AND isincloud=3"));
        UserSettings session = SessionManager.getInstance().getSession();
        assertTrue(session.alwaysShare);
        assertFalse(session.alwaysAsk);

        // Clearing the dialog record lets dialog() return null when this save asks nothing.
        ShadowAlertDialog.reset();
        createAndSave("scone", R.id.addItemButton);
        assertNull(dialog());
        assertEquals(1, count("SELECT * FROM ingested WHERE name='Scone' AND isincloud=3"));
        // A recipe is stored with isincloud=0 even with alwaysShare set.
        createAndSave("trifle", R.id.addRecipeButton);
        assertEquals(1, count("SELECT * FROM ingested WHERE name='Trifle' AND isincloud=0"));
    }

    @Test
    public void deleteAsksTwiceThenTakesTheItemOutOfItsRecipes() throws Exception {
        IngestedItem flour = newItem("Flour", "Foods");
        // Cake gets two ingredients, Flour and Egg.
        IngestedItem cake = newItem("Cake", "Foods", flour, newItem("Egg", "Foods"));
        openFromOrganizer("Flour");
        // Delete asks twice, with two different titles, before it acts.
        tap("DELETE");
        assertEquals("Delete Item", dialogTitle());
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Confirm Delete Item", dialogTitle());
        press(AlertDialog.BUTTON_POSITIVE);

        assertTrue(top() instanceof SearchFragment);
        IngestedStore items = new IngestedStore(DatabaseUpgrader.database, SessionManager.createSessionStore());
        assertTrue(items.findByUuid(flour.uuid).deleted);
        // The cake is reloaded so its ingredient count and names reflect the removal.
        cake = items.findByUuid(cake.uuid);
        assertEquals(1, cake.ingredientCount);
        assertEquals("Egg", cake.ingredientNames);
        assertEquals(1, count("SELECT * FROM ingestedtoingested WHERE ingestedparentuuid='" + cake.uuid + "'"));
    }

    @Test
    public void duplicatesRowOpensTheDuplicatesScreenWhichFoldsADuplicateIntoTheItem() throws Exception {
        IngestedItem kept = newItem("Apple pie", "Foods");
        IngestedItem duplicate = newItem("Apple pie", "Foods");
        IngestedItem cake = newItem("Cake", "Foods", duplicate);
        // The search lists the same names by usage, so the kept one is found first.
        DatabaseUpgrader.database.execSQL("UPDATE ingested SET usage=1 WHERE uuid=?", new Object[] {duplicate.uuid});
        openFromOrganizer("Apple pie");
        tap("DUPLICATES");
        assertTrue(top() instanceof DuplicateItemsFragment);
        // Rows: ITEM TO KEEP, the opened item, ITEMS TO REPLACE, the duplicate.
        ListView list = (ListView) main.findViewById(R.id.sc_list);
        // The row view comes from the adapter rather than from laid-out children, so position 3 is
        // used whatever is on screen.
        list.performItemClick(list.getAdapter().getView(3, null, list), 3, list.getItemIdAtPosition(3));
        // The kept item's own row, tapped too, is not replaced.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, list.getItemIdAtPosition(1));
        tap("REPLACE ITEMS");

        // No deleted filter here, so the duplicate row is gone entirely, and the cake now links to
        // the kept item.
        assertEquals(1, count("SELECT * FROM ingested WHERE name='Apple pie'"));
        assertEquals(1, count("SELECT * FROM ingestedtoingested WHERE ingestedparentuuid='" + cake.uuid + "' AND ingestedchilduuid='" + kept.uuid + "'"));
    }

    /**
     * Finds the row by its label text and reads the value view beside it.
     */
    private String myRecipe() {
        View row = withText(main.findViewById(R.id.tabcontent), "MY RECIPE");
        return ((TextView) ((View) row.getParent()).findViewById(R.id.value)).getText().toString();
    }

    @Test
    public void myRecipeRowAsksBeforeChangingTheItemsType() throws Exception {
        newItem("Apple pie", "Foods");
        openFromOrganizer("Apple pie");
        assertEquals("No", myRecipe());
        tap("MY RECIPE");
        assertEquals("Change to Recipe?", dialogTitle());
        // Negative leaves the type unchanged; positive on the second try turns it into a recipe.
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("No", myRecipe());
        tap("MY RECIPE");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Yes", myRecipe());
    }
}
