/*
 * Robolectric tests that run the app's start as Android launches it, following each started Intent
 * by building its activity with setup() and then running the main looper. userWithBreakfastAt
 * seeds a user with one breakfast entry and leaves no session, and settle waits until an activity
 * starts another or its time runs out. The tests cover a first run through the intro and login, a
 * later run that skips the intro once the config row records accepted terms and the user, tab
 * stacks and day paging on the diary, and a licence check that stops the start when enabled. The
 * database and static flags are reset after each test.
 */
package com.teldanex.mysymptoms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;

import androidx.fragment.app.Fragment;

import app.camera.DiaryPageFragment;
import app.db.DatabaseUpgrader;
import app.db.dao.AppConfigDao;
import app.db.dao.EventTypeStore;
import app.db.dao.IngestedEventStore;
import app.db.dao.UserStore;
import app.model.EventType;
import app.model.Profile;
import app.model.TrackedEvent;
import app.model.UserSettings;

import com.mhs.mysymptoms.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start as Android runs it: splash, intro, main screen with its tabs and the diary page.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @After
    public void closeDatabase() {
        // Closes and nulls the static database and resets the session and debug flag, so each test
        // starts from the same state.
        DatabaseUpgrader.database.close();
        DatabaseUpgrader.database = null;
        SessionManager.getInstance().clearSession();
        MySymptomsApplication.debugLogging = false;
    }

    private static Intent settle(Activity activity) throws InterruptedException {
        // At most 100 rounds of 100 ms, ten seconds of looper time; it returns as soon as the
        // activity starts another one, so the caller can follow it, or null if none starts.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            // The real sleep gives work on other threads time to post to the looper.
            Thread.sleep(10);
        }
        return null;
    }

    private static UserSettings userWithBreakfastAt(Date time) {
        // The event's time decides on which diary day it appears; the third test passes a time one
        // day back.
        UserSettings user = new UserStore(DatabaseUpgrader.database, SessionManager.createSessionStore()).createUser("jane", "secret1", "jane@example.com");
        EventType breakfast = (EventType) new EventTypeStore(DatabaseUpgrader.database).queryTypesByPosition("name=\"Breakfast\"").get(0);
        TrackedEvent meal = new TrackedEvent(SessionManager.createSessionStore(), -1, new Date(), 0, false, null, time, "porridge", breakfast.recordId, user.id);
        new IngestedEventStore(DatabaseUpgrader.database, SessionManager.createSessionStore()).insertInTransaction(meal);
        // Clears the session after seeding, so each test decides for itself whether anyone is
        // logged in.
        SessionManager.getInstance().clearSession();
        return user;
    }

    private static ListView diaryList(MySymptomsActivity main) {
        return (ListView) main.findViewById(R.id.diaryList);
    }

    @Test
    public void firstRunGoesThroughTheIntroToTheDiaryOfTheUserWhoLogsIn() throws Exception {
        userWithBreakfastAt(new Date());
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // On a first run the splash starts IntroActivity rather than the main screen.
        Intent intro = settle(splash);
        assertEquals(IntroActivity.class.getName(), intro.getComponent().getClassName());
        IntroActivity introActivity = Robolectric.buildActivity(IntroActivity.class, intro).setup().get();
        assertEquals(12, ((androidx.viewpager.widget.ViewPager) introActivity.findViewById(R.id.intropanelpager)).getAdapter().getCount());
        introActivity.findViewById(R.id.closeButton).performClick();
        // The intent this settle returns is not used; the main screen intent is taken only after
        // the login press below.
        settle(introActivity);
        introActivity.findViewById(R.id.loginButton).performClick();
        Intent main = settle(introActivity);
        assertEquals(MySymptomsActivity.class.getName(), main.getComponent().getClassName());
        // Passing the intro records accepted terms in the first config row.
        assertTrue(((Profile) new AppConfigDao(DatabaseUpgrader.database).query("").get(0)).acceptedTerms);

        MySymptomsActivity mainActivity = Robolectric.buildActivity(MySymptomsActivity.class, main).setup().get();
        settle(mainActivity);
        ((EditText) mainActivity.findViewById(R.id.usernameAutocomplete)).setText("jane");
        ((EditText) mainActivity.findViewById(R.id.passwordText)).setText("secret1");
        // Logging in with the seeded name and password sets the session, and today's diary then
        // holds the one breakfast entry.
        mainActivity.findViewById(R.id.loginButton).performClick();
        settle(mainActivity);
        assertEquals("jane", SessionManager.getInstance().getSession().locale);
        assertEquals(1, diaryList(mainActivity).getAdapter().getCount());
    }

    @Test
    public void laterRunGoesStraightToTheMainScreen() throws Exception {
        // The user gets a reminder minute and is saved, and the config row is marked as accepted
        // with revision set to the user's id; with that in place the splash is expected to go
        // straight to the main screen.
        UserSettings user = userWithBreakfastAt(new Date());
        user.reminderMinute = 1;
        new UserStore(DatabaseUpgrader.database, SessionManager.createSessionStore()).saveUser(user);
        AppConfigDao configs = new AppConfigDao(DatabaseUpgrader.database);
        Profile settings = (Profile) configs.query("").get(0);
        settings.acceptedTerms = true;
        settings.revision = user.id;
        configs.updateRow(settings);

        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent main = settle(splash);
        assertEquals(MySymptomsActivity.class.getName(), main.getComponent().getClassName());
        MySymptomsActivity mainActivity = Robolectric.buildActivity(MySymptomsActivity.class, main).setup().get();
        settle(mainActivity);
        // The main screen opens with a session for that user without any login.
        assertEquals(user.id, SessionManager.getInstance().getSession().id);
        assertEquals(1, diaryList(mainActivity).getAdapter().getCount());
    }

    @Test
    public void tabsKeepTheirStacksAndTheDiaryMovesBetweenDays() throws Exception {
        // Breakfast a day back is missing from today's list until previousButton moves the diary
        // one day earlier.
        UserSettings user = userWithBreakfastAt(new Date(System.currentTimeMillis() - 24L * 3600 * 1000));
        // A session is set directly, so the main screen opens logged in without going through the
        // splash.
        SessionManager.getInstance().setSession(user);
        MySymptomsActivity main = Robolectric.buildActivity(MySymptomsActivity.class).setup().get();
        main.returnToMainScreen();
        settle(main);
        assertEquals(0, diaryList(main).getAdapter().getCount());
        main.findViewById(R.id.previousButton).performClick();
        settle(main);
        assertEquals(1, diaryList(main).getAdapter().getCount());

        Fragment pushed = new DiaryPageFragment();
        // The diary tab's stack now holds its first page and this fragment.
        main.pushFragmentAnimated(pushed, false);
        settle(main);
        TabHost tabs = (TabHost) main.findViewById(android.R.id.tabhost);
        tabs.setCurrentTabByTag(MySymptomsActivity.TAB_MORE);
        settle(main);
        // getTabStack returns the tab's list of fragments; it still holds two while another tab
        // shows, but the pushed fragment is no longer added.
        ArrayList diaryStack = main.getTabStack(MySymptomsActivity.TAB_DIARY);
        assertEquals(2, diaryStack.size());
        assertTrue(!pushed.isAdded());
        tabs.setCurrentTabByTag(MySymptomsActivity.TAB_DIARY);
        settle(main);
        // Coming back to the diary tab adds the same fragment again at the top of its stack.
        assertSame(pushed, diaryStack.get(1));
        assertTrue(pushed.isAdded());
        // Popping leaves only the first page, and that page has a view again.
        main.hideKeyboardAndPop();
        settle(main);
        assertEquals(1, diaryStack.size());
        assertNotNull(((Fragment) diaryStack.get(0)).getView());
    }

    @Test
    public void storeBuildStopsAtTheRefusedLicenceCheck() throws Exception {
        // The flag is static, so the finally block puts it back even when an assertion fails.
        MySymptomsActivity.startupCheckEnabled = true;
        try {
            Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            Intent check = settle(splash);
            assertEquals(LicenseCheckActivity.class.getName(), check.getComponent().getClassName());
            Activity licence = Robolectric.buildActivity(LicenseCheckActivity.class, check).setup().get();
            // Settles the licence screen again, up to 50 times, while its text still starts with
            // Checking; each settle can run ten seconds of looper time.
            for (int i = 0; i < 50 && ((android.widget.TextView) licence.findViewById(R.id.licenseText)).getText().toString().startsWith("Checking"); i++) {
                settle(licence);
            }
            // The check ends refused: the text says not licensed and no further activity starts.
            assertTrue(((android.widget.TextView) licence.findViewById(R.id.licenseText)).getText().toString().contains("not licensed"));
            assertEquals(null, shadowOf(licence).getNextStartedActivity());
        } finally {
            MySymptomsActivity.startupCheckEnabled = false;
        }
    }
}
