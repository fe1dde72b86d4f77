/*
 * Reaches the symptom organizer from the organizer's Symptoms row and checks each change against
 * the stored symptom rows rather than the screen alone. names() reads the user's active symptoms
 * in position order and renders them as a bracketed list, so each expected order is one string
 * built around MORE. The drag test shows that a reorder changes nothing stored until the done menu
 * item is picked.
 */
package app.ui.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import app.db.DatabaseUpgrader;
import app.db.dao.ReactionEventTypeDao;
import app.model.IngestedEntry;

import com.mhs.mysymptoms.R;
import com.teldanex.mysymptoms.SessionManager;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The symptom organizer: adding, renaming, reordering by drag and drop, and deleting symptoms.
 */
@RunWith(RobolectricTestRunner.class)
public class SymptomOrganizerTest extends ScreenTestBase {
    /** The factory symptoms of v4_5_data.xml. */
    private static final String MORE = "Vomiting, Diarrhea, Stomach pain, Eczema, Hayfever, Asthma, Heartburn, ";

    private ListView symptomList() {
        return (ListView) main.findViewById(R.id.ss_list);
    }

    /** The active symptoms' names, in their stored order. */
    private String names() {
        // ArrayList.toString joins the names as "[Bloating, Headache, ...]", which is the form the
        // expected strings use.
        ArrayList names = new ArrayList();
        for (Object symptom : new ReactionEventTypeDao(DatabaseUpgrader.database, SessionManager.createSessionStore())
                .findWhere("user_id=" + user.id + " AND isarchived=0 AND issymptom=1 AND deleted=0 ORDER BY position")) {
            names.add(((IngestedEntry) symptom).name);
        }
        return names.toString();
    }

    private void openSymptoms() throws InterruptedException {
        openCategory("Symptoms");
        assertTrue(top() instanceof SymptomOrganizerFragment);
    }

    /**
     * A touch at x=50 and the given y, sent straight to the list's touch handling.
     */
    private void touch(int action, float y) {
        symptomList().dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 50, y, 0));
    }

    @Test
    public void addsAndRenamesSymptoms() throws Exception {
        openSymptoms();
        menu(R.id.menu_o_orgsymptoms_add);
        assertTrue(top() instanceof NewSymptomFragment);
        ((EditText) main.findViewById(R.id.edittext)).setText("Itching");
        menu(R.id.menu_o_orgret_done);
        assertTrue(top() instanceof SymptomOrganizerFragment);
        // The new symptom is stored after the factory list and before the last two, Gas and
        // Constipation.
        assertEquals("[Bloating, Headache, Nausea, " + MORE + "Itching, Gas, Constipation]", names());

        // Tapping a row opens its editor with the current name filled in.
        tapRow(symptomList(), "Headache");
        assertEquals("Headache", ((EditText) main.findViewById(R.id.edittext)).getText().toString());
        ((EditText) main.findViewById(R.id.edittext)).setText("Migraine");
        menu(R.id.menu_o_orgret_done);
        // A rename keeps the symptom's place in the order.
        assertEquals("[Bloating, Migraine, Nausea, " + MORE + "Itching, Gas, Constipation]", names());
    }

    @Test
    public void dragReordersAndDoneSavesTheOrder() throws Exception {
        openSymptoms();
        View first = symptomList().getChildAt(0);
        // y is the vertical middle of the first row.
        float y = first.getTop() + first.getHeight() / 2f;
        touch(MotionEvent.ACTION_DOWN, y);
        // A second of main-looper time passes with the finger down before any move.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        for (int step = 1; step <= 4; step++) {
            // Four moves of 0.4 row heights each go 0.4, 0.8, 1.2 and 1.6 rows down, carrying the
            // first row past the middle of the second.
            touch(MotionEvent.ACTION_MOVE, y + step * first.getHeight() * 0.4f);
        }
        touch(MotionEvent.ACTION_UP, y + 1.6f * first.getHeight());
        settle();
        // The stored order is still unchanged after the drop.
        assertEquals("[Bloating, Headache, Nausea, " + MORE + "Gas, Constipation]", names());
        menu(R.id.menu_o_orgsymptoms_done);
        assertTrue(top() instanceof OrganizerFragment);
        // Done stores the new order, with the first two symptoms swapped.
        assertEquals("[Headache, Bloating, Nausea, " + MORE + "Gas, Constipation]", names());
    }

    @Test
    public void deleteAsksTwiceThenDeactivatesAndDeletesTheSymptom() throws Exception {
        openSymptoms();
        // The delete button is found through the parent of Nausea's text view.
        click(((View) withText(symptomList(), "Nausea").getParent()).findViewById(R.id.delete_button));
        assertEquals("Delete Symptom", dialogTitle());
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Confirm Delete Symptom", dialogTitle());
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(null, withText(symptomList(), "Nausea"));
        assertEquals("[Bloating, Headache, " + MORE + "Gas, Constipation]", names());
        // The row is kept, marked deleted and archived, rather than removed.
        assertEquals(1, count("SELECT * FROM reactioneventtype WHERE name='Nausea' AND deleted=1 AND isarchived=1"));
    }
}
