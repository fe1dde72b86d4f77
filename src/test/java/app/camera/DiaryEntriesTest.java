/*
 * Robolectric tests that drive the diary screens of MySymptomsActivity the way a user does, then
 * read the results back from the database DAOs and the diary list. signIn creates the user and
 * shifts the default time zone so that now is local noon. Each test then calls start() or
 * openBreakfast(), which set the shared main field that every view helper reads. Entries are made
 * through the add button, the row views, dialogs and the done/cancel menu. Every tap is followed
 * by settle() so that posted fragment transactions and dialogs have run before the next lookup.
 */
package app.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.Fragment;

import app.db.DatabaseUpgrader;
import app.db.dao.ImageToEventDao;
import app.db.dao.IngestedCategoryDao;
import app.db.dao.IngestedDetailDao;
import app.db.dao.IngestedEventStore;
import app.db.dao.IngestedLinkDao;
import app.db.dao.IngestedStore;
import app.db.dao.ReactionDao;
import app.db.dao.ReactionEventDao;
import app.db.dao.UserStore;
import app.db.dao.EventTypeStore;
import app.model.EventType;
import app.model.IngestedDetail;
import app.model.IngestedItem;
import app.model.IngredientLink;
import app.model.OrderedItem;
import app.model.Reaction;
import app.model.ReactionDetail;
import app.model.TrackedEvent;
import app.ui.dialogs.SearchFragment;

import com.mhs.mysymptoms.R;
import com.teldanex.mysymptoms.MySymptomsActivity;
import com.teldanex.mysymptoms.SessionManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The diary entries as the user makes them from the diary page: the event type list, the entry
 * screens with their dialogs, the camera and the photo preview.
 */
@RunWith(RobolectricTestRunner.class)
public class DiaryEntriesTest {
    /**
     * Set by start() or by the recreate test; top(), diary(), menu() and newEntry() dereference
     * it, so they must run after one of those.
     */
    private MySymptomsActivity main;
    /**
     * Id of the user created in signIn; the DAO queries below filter on user_id with it, so only
     * this test's rows are counted.
     */
    private long userId;
    /**
     * Captured by the field initializer, before signIn replaces the default, so restoreZone can
     * put the original back.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void signIn() {
        // Local noon, so that the entries made an hour or two before now fall on today's page.
        int hour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // Offset is 12 minus the UTC hour, which makes local time 12:xx. For example, at 15:20 UTC
        // the zone is "GMT-3" and local time is 12:20; at 00:40 UTC it is "GMT+12". %+d always
        // writes the sign, so a UTC hour of 12 gives "GMT+0".
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", 12 - hour)));
        userId = new UserStore(DatabaseUpgrader.database, SessionManager.createSessionStore()).createUser("jane", "secret1", "jane@example.com").id;
    }

    @After
    public void restoreZone() {
        // Without this, later tests in the same JVM would inherit the shifted zone.
        TimeZone.setDefault(zone);
    }

    /** The main screen with today's diary page. */
    private void start() throws InterruptedException {
        // setup() takes the activity through create, start and resume; returnToMainScreen then
        // posts the switch to the diary page, which settle() lets run.
        main = Robolectric.buildActivity(MySymptomsActivity.class).setup().get();
        main.returnToMainScreen();
        settle();
    }

    /** A breakfast of porridge, a recipe with milk, noted an hour ago, opened from the diary page. */
    private void openBreakfast() throws InterruptedException {
        // Builds the entry in the database rather than through the screens: a user food "Porridge"
        // with the built-in "Milk" linked as its ingredient. The Breakfast event type is found by
        // name.
        IngestedItem porridge = ownFood("Porridge");
        String milk = new IngestedStore(DatabaseUpgrader.database, SessionManager.createSessionStore()).findByName("Milk").uuid;
        new IngestedLinkDao(DatabaseUpgrader.database, SessionManager.createSessionStore()).insertLink(new IngredientLink(-1, porridge.uuid, milk, 0, null, null));
        EventType breakfast = (EventType) new EventTypeStore(DatabaseUpgrader.database).queryTypesByPosition("name=\"Breakfast\"").get(0);
        // Dated one hour before now. Since signIn makes now local noon, that is about 11:00 today,
        // so the entry lands on the page start() shows.
        TrackedEvent meal = new TrackedEvent(SessionManager.createSessionStore(), -1, new Date(), 0, false, null, new Date(System.currentTimeMillis() - 3600000L), "porridge", breakfast.recordId, userId);
        // The returned id is stored on meal because the detail inserted next refers to the event
        // by meal.id.
        meal.id = new IngestedEventStore(DatabaseUpgrader.database, SessionManager.createSessionStore()).insertInTransaction(meal);
        new IngestedDetailDao(DatabaseUpgrader.database, SessionManager.createSessionStore()).insertDetail(new IngestedDetail(-1, 0, 0, 0, porridge.uuid, meal.id, null));
        start();
        // Row 0 is the only entry on today's page, so this opens the breakfast's entry screen.
        open(0);
    }

    /**
     * Advances the main looper eight times by 100 ms, 800 ms of looper time in all. The short real
     * sleeps give background threads a chance to post their results back. The count is fixed; it
     * does not wait for a condition.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 8; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(5);
        }
    }

    private Fragment top() {
        // The diary tab keeps its own fragment stack, and the last element is the screen on top;
        // an empty stack would fail here with index -1.
        ArrayList stack = main.getTabStack("diary");
        return (Fragment) stack.get(stack.size() - 1);
    }

    private ListView diary() {
        return (ListView) main.findViewById(R.id.diaryList);
    }

    /** The row views of the entry screen on top, in row order. */
    private ViewGroup rows() {
        // The entry screens keep all their rows in the single child of the ScrollView, so each
        // child of that container is one row.
        return (ViewGroup) ((ScrollView) top().getView().findViewById(R.id.scrollView)).getChildAt(0);
    }

    /**
     * Depth-first search returning the first TextView whose characters equal text exactly. null
     * means no match; callers use that in assertNull/assertNotNull, or pass the view straight to
     * tap.
     */
    private static TextView textIn(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = textIn(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The row of the entry screen that shows the text. */
    private View row(String text) {
        // Returns the top-level row rather than the matched TextView, so callers can findViewById
        // inside that row; the first row holding the text wins.
        ViewGroup rows = rows();
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (textIn(rows.getChildAt(i), text) != null) {
                return rows.getChildAt(i);
            }
        }
        return null;
    }

    private void tap(View view) throws InterruptedException {
        view.performClick();
        settle();
    }

    /** Adds an entry from the diary page's add button: the row of the event type list. */
    private void newEntry(String type) throws InterruptedException {
        // The add button opens the event type list on top of the tab stack.
        tap(main.findViewById(R.id.addButton));
        ListView types = (ListView) top().getView().findViewById(R.id.etv_list);
        // Builds each row from the adapter instead of reading the list's children, so types
        // scrolled off screen are still found. Clicks the first position whose row shows the text;
        // no match throws with the type name.
        for (int i = 0; i < types.getAdapter().getCount(); i++) {
            View row = types.getAdapter().getView(i, null, types);
            if (textIn(row, type) != null) {
                shadowOf(types).performItemClick(i);
                settle();
                return;
            }
        }
        throw new AssertionError(type);
    }

    private void menu(int item) throws InterruptedException {
        // Selects an item of the activity's options menu, such as the entry screens' done and
        // cancel.
        shadowOf(main).clickMenuItem(item);
        settle();
    }

    private void open(int diaryRow) throws InterruptedException {
        // Position in the diary adapter; the diary is never scrolled in these tests.
        shadowOf(diary()).performItemClick(diaryRow);
        settle();
    }

    /**
     * Presses one of DialogInterface.BUTTON_POSITIVE/NEGATIVE on the latest dialog; the date and
     * time pickers qualify because DatePickerDialog and TimePickerDialog extend AlertDialog.
     */
    private static void answer(int button) throws InterruptedException {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        settle();
    }

    /** Moves the intensity slider of the named row as the user's finger does. */
    private void slide(String name, int intensity) {
        // Only rows holding both a seek bar and the name match, so a title that merely repeats the
        // name is skipped.
        ViewGroup rows = rows();
        for (int i = 0; i < rows.getChildCount(); i++) {
            View slider = rows.getChildAt(i).findViewById(R.id.rs_seekbar);
            if (slider != null && textIn(rows.getChildAt(i), name) != null) {
                Bundle value = new Bundle();
                value.putFloat(AccessibilityNodeInfo.ACTION_ARGUMENT_PROGRESS_VALUE, intensity);
                // The accessibility set-progress action moves the SeekBar as a user change, so the
                // screen's change listener records the intensity; a plain setProgress would report
                // it as not from the user.
                assertTrue(slider.performAccessibilityAction(android.R.id.accessibilityActionSetProgress, value));
                return;
            }
        }
        throw new AssertionError(name);
    }

    /** Picks hours and minutes in the duration picker the row opens. */
    private static void duration(View durationView, int hours, int minutes) throws InterruptedException {
        // The duration picker closes through its own R.id.btnOk view, not an AlertDialog button,
        // which is why answer() is not used here.
        durationView.performClick();
        settle();
        Dialog picker = ShadowDialog.getLatestDialog();
        TimePicker time = (TimePicker) picker.findViewById(R.id.time_picker);
        time.setHour(hours);
        time.setMinute(minutes);
        picker.findViewById(R.id.btnOk).performClick();
        settle();
    }

    private ArrayList reactionsOf(Reaction event) {
        // Symptom details of one reaction event; the tests read intensity, and eventId as the
        // duration in minutes.
        return new ReactionDao(DatabaseUpgrader.database, SessionManager.createSessionStore()).queryReactions("reactionevent_id=" + event.id);
    }

    private Reaction onlyReactionEvent() {
        // Asserts there is exactly one non-deleted reaction event, so tests that make two entries
        // call this only before the second.
        ArrayList events = new ReactionEventDao(DatabaseUpgrader.database, SessionManager.createSessionStore()).findNotDeleted("user_id=" + userId);
        assertEquals(1, events.size());
        return (Reaction) events.get(0);
    }

    private TrackedEvent onlyEvent() {
        // Same single-entry check for the food and activity events.
        ArrayList events = new IngestedEventStore(DatabaseUpgrader.database, SessionManager.createSessionStore()).queryActiveWhere("user_id=" + userId);
        assertEquals(1, events.size());
        return (TrackedEvent) events.get(0);
    }

    private ArrayList detailsOf(TrackedEvent event) {
        return new IngestedDetailDao(DatabaseUpgrader.database, SessionManager.createSessionStore()).queryDetails("ingestedevent_id=" + event.id);
    }

    /** The user's own food item, which the item search lists under MY ITEMS. */
    private static IngestedItem ownFood(String name) {
        IngestedItem item = new IngestedItem();
        item.name = name;
        item.lastModified = new Date();
        // Locale is set to the session store's uuid and the category to the built-in "Foods",
        // which must exist.
        item.locale = SessionManager.createSessionStore().uuid;
        item.category2 = ((OrderedItem) new IngestedCategoryDao(DatabaseUpgrader.database).queryCategories("name=\"Foods\"").get(0)).recordId;
        new IngestedStore(DatabaseUpgrader.database, SessionManager.createSessionStore()).insertItem(item);
        return item;
    }

    /** Moves the start of the entry on screen to yesterday with the date picker. */
    private void startYesterday() throws InterruptedException {
        // Opens the date picker of the Start row and sets the date only, so the start keeps its
        // time of day.
        tap(row("Start").findViewById(R.id.date));
        GregorianCalendar yesterday = new GregorianCalendar();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DAY_OF_MONTH));
        answer(DialogInterface.BUTTON_POSITIVE);
    }

    /** A breakfast of porridge, 2.5 of it, with a note, yesterday at 8:30, as the user enters it. */
    private void breakfastYesterday() throws InterruptedException {
        ownFood("Porridge");
        newEntry("Breakfast");
        startYesterday();
        // Sets the start to 8:30 on the date just picked.
        tap(row("Start").findViewById(R.id.time));
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(8, 30);
        answer(DialogInterface.BUTTON_POSITIVE);

        // The Add... row opens the item search; "Porr" narrows it, and the second adapter row's
        // add icon adds the item.
        tap(row("Add..."));
        SearchFragment search = (SearchFragment) top();
        ((EditText) search.getView().findViewById(R.id.search_text)).setText("Porr");
        settle();
        ListView results = (ListView) search.getView().findViewById(R.id.searchable_list);
        tap(results.getAdapter().getView(1, null, results).findViewById(R.id.addIcon));

        tap(row("Porridge").findViewById(R.id.qty_button));
        QuantityDialog quantity = (QuantityDialog) top().getFragmentManager().findFragmentByTag("qty");
        ((EditText) quantity.getView().findViewById(R.id.qtyEditText)).setText("2,5");
        tap(quantity.getView().findViewById(R.id.saveButton));
        assertNotNull(textIn(row("Porridge"), "2.5 x"));
        ((EditText) top().getView().findViewById(R.id.rn_edittext)).setText("with honey");
        menu(R.id.done);
    }

    @Test
    public void foodEntryWithItemQuantityAndNotesShowsOnItsDay() throws Exception {
        start();
        breakfastYesterday();
        assertTrue(top() instanceof DiaryPageFragment);
        assertEquals(0, diary().getAdapter().getCount());
        tap(main.findViewById(R.id.previousButton));
        assertEquals(1, diary().getAdapter().getCount());
        assertNotNull(textIn(diary().getAdapter().getView(0, null, diary()), "BREAKFAST"));

        TrackedEvent breakfast = onlyEvent();
        assertEquals("with honey", breakfast.notes);
        GregorianCalendar when = new GregorianCalendar();
        when.setTime(breakfast.date);
        assertEquals(8, when.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, when.get(Calendar.MINUTE));
        IngestedDetail porridge = (IngestedDetail) detailsOf(breakfast).get(1);
        assertEquals(2.5f, porridge.quantity, 0f);
        assertEquals("c00351be-741b-4462-b3b4-9333aec2bac0", porridge.servingSizeUuid);
    }

    @Test
    public void openedEntryIsChangedAndSaved() throws Exception {
        openBreakfast();
        assertTrue(top() instanceof EventFragment);
        EditText notes = (EditText) top().getView().findViewById(R.id.rn_edittext);
        assertEquals("porridge", notes.getText().toString());
        notes.setText("porridge and tea");
        tap(row("Start").findViewById(R.id.time));
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(0, 5);
        answer(DialogInterface.BUTTON_POSITIVE);
        menu(R.id.done);
        TrackedEvent saved = onlyEvent();
        assertEquals("porridge and tea", saved.notes);
        GregorianCalendar when = new GregorianCalendar();
        when.setTime(saved.date);
        assertEquals(5, when.get(Calendar.HOUR_OF_DAY) * 60 + when.get(Calendar.MINUTE));
        assertEquals(1, diary().getAdapter().getCount());
    }

    @Test
    public void entryIsDeletedOnlyAfterTheConfirmation() throws Exception {
        openBreakfast();
        tap(textIn(rows(), "DELETE"));
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(top() instanceof EventFragment);
        tap(textIn(rows(), "DELETE"));
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(top() instanceof DiaryPageFragment);
        assertEquals(0, diary().getAdapter().getCount());
    }

    /** Takes a photo for the first slot of the entry screen with the camera screen. */
    private void takePhoto() throws InterruptedException {
        // The first image slot asks first; the positive answer opens the camera screen.
        tap(rows().findViewById(R.id.imageview1));
        answer(DialogInterface.BUTTON_POSITIVE);
        CameraFragment camera = (CameraFragment) top();
        SurfaceView preview = (SurfaceView) camera.getView().findViewById(R.id.camera_preview);
        SurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        // Calls surfaceCreated on each callback registered with the shadow's fake holder, as a
        // real surface would when created, so the camera screen can start its preview before
        // capture.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        tap(camera.getView().findViewById(R.id.capture_button));
        assertTrue(top() instanceof EventFragment);
    }

    @Test
    public void photoTakenWithTheCameraIsShownAndDeleted() throws Exception {
        openBreakfast();
        takePhoto();
        File folder = new File(Environment.getExternalStorageDirectory(), "mhs/images");
        assertEquals(16, folder.listFiles()[0].length());

        tap(rows().findViewById(R.id.imageview1));
        ImagePreviewFragment preview2 = (ImagePreviewFragment) top();
        tap(preview2.getView().findViewById(R.id.delete_button));
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(top() instanceof EventFragment);
        assertEquals(0, folder.list().length);
    }

    @Test
    public void photoOfANewEntryIsShownAndSavedWithIt() throws Exception {
        start();
        newEntry("Breakfast");
        takePhoto();
        tap(rows().findViewById(R.id.imageview1));
        assertTrue(top() instanceof ImagePreviewFragment);
        main.hideKeyboardAndPop();
        settle();
        menu(R.id.done);
        assertEquals(1, new ImageToEventDao(DatabaseUpgrader.database).queryImagesForEvent(onlyEvent().id).size());
    }

    @Test
    public void symptomEntryMovedToYesterdayWithoutADurationHasNone() throws Exception {
        start();
        newEntry("Symptoms");
        slide("Headache", 4);
        startYesterday();
        menu(R.id.done);
        assertEquals(0, ((ReactionDetail) reactionsOf(onlyReactionEvent()).get(0)).eventId);
    }

    @Test
    public void symptomEntryWithSeveralSymptomsIntensitiesAndDuration() throws Exception {
        start();
        newEntry("Symptoms");
        assertTrue(top() instanceof ReactionEventFragment);
        slide("Headache", 6);
        slide("Nausea", 3);
        tap(textIn(rows(), "Add Duration"));
        duration(row("Duration").findViewById(R.id.time), 1, 30);
        menu(R.id.done);
        assertEquals(1, diary().getAdapter().getCount());
        ArrayList reactions = reactionsOf(onlyReactionEvent());
        assertEquals(2, reactions.size());
        int intensities = 0;
        for (Object reaction : reactions) {
            intensities += ((ReactionDetail) reaction).intensity;
            assertEquals(90, ((ReactionDetail) reaction).eventId);
        }
        assertEquals(9, intensities);
        open(0);
        assertTrue(top() instanceof ReactionEventFragment);
        assertNotNull(textIn(row("Duration"), "1 hrs 30 mins"));
    }

    @Test
    public void bowelMovementEntryKeepsItsBristolType() throws Exception {
        start();
        newEntry("Bowel Movement");
        tap(row("Type 4:  Like a sausage or snake, smooth and soft"));
        menu(R.id.done);
        assertEquals(4, ((ReactionDetail) reactionsOf(onlyReactionEvent()).get(0)).intensity);
        open(0);
        assertTrue(top() instanceof BowelEventFragment);
    }

    @Test
    public void moodAndEnergyEntries() throws Exception {
        start();
        newEntry("Mood");
        menu(R.id.done);
        assertEquals("Please select a mood", ShadowToast.getTextOfLatestToast());
        assertTrue(top() instanceof MoodFragment);
        ((RadioGroup) rows().findViewById(R.id.radioGroup)).check(R.id.mood4);
        menu(R.id.done);
        assertEquals(7, ((ReactionDetail) reactionsOf(onlyReactionEvent()).get(0)).intensity);
        assertEquals(0, ((ReactionDetail) reactionsOf(onlyReactionEvent()).get(0)).eventId);
        open(0);
        assertTrue(top() instanceof MoodFragment);
        assertEquals(R.id.mood4, ((RadioGroup) rows().findViewById(R.id.radioGroup)).getCheckedRadioButtonId());
        menu(R.id.cancel);

        newEntry("Energy");
        slide("Energy", 8);
        menu(R.id.done);
        assertEquals(2, diary().getAdapter().getCount());
    }

    @Test
    public void entryScreenRebuiltByTheSystemStartsTheAppAgain() throws Exception {
        ActivityController<MySymptomsActivity> controller = Robolectric.buildActivity(MySymptomsActivity.class).setup();
        main = controller.get();
        main.returnToMainScreen();
        settle();
        newEntry("Mood");
        controller.recreate();
        settle();
        assertEquals("LoginFragment", controller.get().getSupportFragmentManager().getFragments().get(0).getClass().getSimpleName());
    }

    @Test
    public void exerciseAndStressEntriesWithIntensityAndDuration() throws Exception {
        start();
        newEntry("Exercise");
        slide("Intensity", 5);
        duration(row("Duration"), 0, 45);
        menu(R.id.done);
        IngestedDetail exercise = (IngestedDetail) detailsOf(onlyEvent()).get(0);
        assertEquals(5, exercise.intensity);
        assertEquals(45, exercise.durationMinutes);

        newEntry("Stress");
        slide("Intensity", 2);
        menu(R.id.done);
        assertEquals(2, diary().getAdapter().getCount());
    }

    @Test
    public void periodAndSleepQualityEntries() throws Exception {
        start();
        newEntry("Period");
        assertTrue(top() instanceof EventFragment2);
        duration(row("Duration").findViewById(R.id.time), 2, 0);
        menu(R.id.done);
        IngestedDetail period = (IngestedDetail) detailsOf(onlyEvent()).get(0);
        assertEquals(120, period.durationMinutes);
        assertEquals("Period", new IngestedStore(DatabaseUpgrader.database, SessionManager.createSessionStore()).findByUuid(period.ingestedUuid).name);
        open(0);
        assertTrue(top() instanceof EventFragment2);
        menu(R.id.cancel);

        newEntry("Sleep Quality");
        assertNotNull(textIn(row("Duration"), "8 hrs 0 mins"));
        slide("Sleep Quality", 7);
        menu(R.id.done);
        assertEquals(8 * 60, ((ReactionDetail) reactionsOf(onlyReactionEvent()).get(0)).eventId);
    }
    @Test
    public void quantityDialogChecksTheQuantityAndMultipliesItByTheNewServingSize() throws Exception {
        openBreakfast();
        tap(row("Porridge").findViewById(R.id.qty_button));
        QuantityDialog quantity = (QuantityDialog) top().getFragmentManager().findFragmentByTag("qty");
        View dialog = quantity.getView();
        Rect shown = new Rect();
        assertTrue("Save shows whole in the dialog", dialog.findViewById(R.id.saveButton).getGlobalVisibleRect(shown) && shown.height() > 0 && shown.height() == dialog.findViewById(R.id.saveButton).getHeight());
        tap(dialog.findViewById(R.id.saveButton));
        assertEquals("Please set a quantity!", ShadowToast.getTextOfLatestToast());
        EditText amount = (EditText) dialog.findViewById(R.id.qtyEditText);
        // Typing moves the pickers: "2.375" puts the digit picker on 2 and the fraction picker on
        // 3, while "12" leaves the digit picker at 0.
        amount.setText("2.375");
        assertEquals(2, quantity.digitPicker.getValue());
        assertEquals(3, quantity.fractionPicker.getValue());
        amount.setText("12");
        assertEquals(0, quantity.digitPicker.getValue());

        // Choosing the first size and typing "2.5 oz" changes the serving size. With a quantity of
        // 2 the row shows 2 × 2.5 = 5 oz.
        shadowOf((ListView) dialog.findViewById(R.id.sizeListView)).performItemClick(0);
        ((EditText) dialog.findViewById(R.id.sizeEdittext)).setText("2.5 oz");
        amount.setText("2");
        tap(dialog.findViewById(R.id.saveButton));
        assertNotNull(textIn(row("Porridge"), "5 oz"));
    }

    @Test
    public void ingredientQuantityOfTheEntrysRecipe() throws Exception {
        openBreakfast();
        tap(row("Porridge"));
        tap(row("Milk").findViewById(R.id.qty_button));
        IngredientQuantityDialog quantity = (IngredientQuantityDialog) top().getFragmentManager().findFragmentByTag("qty");
        tap(quantity.getView().findViewById(R.id.saveButton));
        assertEquals("Please select a quantity!", ShadowToast.getTextOfLatestToast());
        ((EditText) quantity.getView().findViewById(R.id.qtyEditText)).setText("1,5");
        tap(quantity.getView().findViewById(R.id.saveButton));
        assertNotNull(textIn(row("Milk"), "1.5 whole"));
    }

    private String shown(Date time) {
        // Formats a time the way the device's 12/24-hour setting does, so expected text matches
        // what the rows display.
        return new SimpleDateFormat(android.text.format.DateFormat.is24HourFormat(main) ? "HH:mm" : "h:mm a").format(time);
    }

    private static Date at(int hours, int minutes) {
        // Today at the given hour and minute; seconds are left as now, which the hour:minute text
        // never shows.
        GregorianCalendar time = new GregorianCalendar();
        time.set(Calendar.HOUR_OF_DAY, hours);
        time.set(Calendar.MINUTE, minutes);
        return time.getTime();
    }

    private static void pickTime(View field, int hours, int minutes) throws InterruptedException {
        field.performClick();
        settle();
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(hours, minutes);
        answer(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void startDurationAndEndOfASymptomFollowTheFieldSetLast() throws Exception {
        start();
        newEntry("Symptoms");
        pickTime(row("Start").findViewById(R.id.time), 10, 0);
        tap(textIn(rows(), "Add Duration"));
        duration(row("Duration").findViewById(R.id.time), 1, 30);
        assertNotNull(textIn(row("End"), shown(at(11, 30))));
        pickTime(row("End").findViewById(R.id.time), 12, 0);
        assertNotNull(textIn(row("Start"), shown(at(10, 30))));
        assertNotNull(textIn(row("Duration"), "1 hrs 30 mins"));
        pickTime(row("Start").findViewById(R.id.time), 13, 0);
        assertNotNull(textIn(row("End"), shown(at(13, 0))));
        assertNotNull(textIn(row("Duration"), "0 hrs 0 mins"));
        tap(textIn(rows(), "Remove Duration"));
        assertNull(row("Duration"));

        menu(R.id.done);
        assertEquals("Please set the intensity of one or more symptoms", ShadowToast.getTextOfLatestToast());
        assertTrue(top() instanceof ReactionEventFragment);
        assertEquals(0, new ReactionEventDao(DatabaseUpgrader.database, SessionManager.createSessionStore()).findNotDeleted("user_id=" + userId).size());
    }

    @Test
    public void newEntriesTakeTheViewedDayAndSleepIsDatedEightHoursEarlier() throws Exception {
        start();
        tap(main.findViewById(R.id.previousButton));
        GregorianCalendar sleep = new GregorianCalendar();
        sleep.add(Calendar.DAY_OF_MONTH, -1);
        sleep.add(Calendar.HOUR, -8);
        newEntry("Sleep Quality");
        assertEquals(new SimpleDateFormat("EEE dd MMM yyyy").format(sleep.getTime()), ((TextView) row("Start").findViewById(R.id.date)).getText().toString());
        assertEquals(shown(sleep.getTime()), ((TextView) row("Start").findViewById(R.id.time)).getText().toString());
        menu(R.id.done);
        assertEquals("Please set the sleep quality", ShadowToast.getTextOfLatestToast());
        menu(R.id.cancel);

        newEntry("Energy");
        menu(R.id.done);
        assertEquals("Please set the energy level", ShadowToast.getTextOfLatestToast());
    }
}
