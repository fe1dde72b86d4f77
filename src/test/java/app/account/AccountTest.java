/*
 * Drives the account flows of MySymptomsActivity through its own screens under Robolectric:
 * signing in, registering, resetting and changing a password, logging out and deleting an account.
 * Each test puts users in the local database, on the cloud server held in `server`, or both. It
 * then starts the activity, types into and clicks the form views, and asserts on the dialog text,
 * the session, the stored records and which screen is showing. A test that stops the server starts
 * a new one in its finally block, so later tests find it running.
 */
package app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.db.DatabaseUpgrader;
import app.db.dao.AppConfigDao;
import app.db.dao.EventTypeStore;
import app.db.dao.IngestedEventStore;
import app.db.dao.ReactionEventTypeDao;
import app.db.dao.UserStore;
import app.model.EventType;
import app.model.Profile;
import app.model.TrackedEvent;
import app.model.UserSettings;
import app.report.ui.ChangePasswordFragment;
import app.report.ui.SettingsFragment;

import com.mhs.mysymptoms.R;
import com.teldanex.mysymptoms.MySymptomsActivity;
import com.teldanex.mysymptoms.IntroActivity;
import com.teldanex.mysymptoms.SessionManager;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.CloudServer;

/**
 * The account jobs from the app's screens against the cloud server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends CloudTestBase {

    /**
     * Runs onCreate, so startSession decides what shows. With no kept-signed-in user it puts the
     * account screens over the tabs. With one it opens the diary, which the tests use to check
     * that a choice to stay signed in was saved.
     */
    private static MySymptomsActivity loginScreen() {
        return Robolectric.buildActivity(MySymptomsActivity.class).setup().get();
    }

    /**
     * Fills the name and password fields of whichever screen is over the content view, then
     * presses login. A cloud login can answer later, so callers that need its result wait with
     * settle.
     */
    private static void logIn(MySymptomsActivity main, String name, String password) throws InterruptedException {
        type(main.findViewById(android.R.id.content), R.id.usernameAutocomplete, name);
        type(main.findViewById(android.R.id.content), R.id.passwordText, password);
        click(main.findViewById(android.R.id.content), R.id.loginButton);
    }

    @Test
    public void logInWithTheAccountOnThisDeviceOrElseWithTheCloudAccount() throws Exception {
        new UserStore(DatabaseUpgrader.database, SessionManager.createSessionStore()).createUser("localjane", "Secret1", null);
        // The session is cleared so that the login below is what sets it.
        SessionManager.getInstance().clearSession();
        server.createAccount("bluefox7", "Pass123");

        // The account on this device needs no cloud.
        logIn(loginScreen(), "localjane", "Secret1");
        assertEquals("localjane", SessionManager.getInstance().getSession().locale);
        // A local login must not create a cloud account.
        assertTrue(!server.hasAccount("localjane"));

        // An account only in the cloud becomes an account on this device that syncs; kept
        // signed in, the next start opens its diary.
        MySymptomsActivity main = loginScreen();
        ((CheckBox) main.findViewById(R.id.keepCheckBox)).setChecked(true);
        // The name is typed in mixed case; the session below holds it in lower case.
        logIn(main, "BlueFox7", "Pass123");
        // The cloud answer arrives later, so this waits until a session exists.
        settle(() -> SessionManager.getInstance().getSession() != null);
        UserSettings user = SessionManager.getInstance().getSession();
        assertEquals("bluefox7", user.locale);
        // The cloud password is kept on the device, in the field read here, for the new local
        // user.
        assertEquals("Pass123", new UserStore(DatabaseUpgrader.database, SessionManager.createSessionStore()).findByUsername("bluefox7").timeZone);
        assertTrue(user.dataOptedIn);
        assertTrue(main.findViewById(R.id.diaryList).isShown());
        SessionManager.getInstance().clearSession();
        // With the session cleared, startSession signs the profile's user in again, so the diary
        // shows with the same user id.
        assertTrue(loginScreen().findViewById(R.id.diaryList).isShown());
        assertEquals(user.id, SessionManager.getInstance().getSession().id);
    }

    @Test
    public void aWrongPasswordOrAnUnreachableCloudKeepsTheLoginScreen() throws Exception {
        server.createAccount("greentea4", "Pass123");
        // Any dialog message other than this one fails the test.
        logIn(loginScreen(), "greentea4", "Wrong123");
        assertEquals("Incorrect username or password", dialogMessage());

        server.stop();
        try {
            MySymptomsActivity main = loginScreen();
            logIn(main, "greentea4", "Pass123");
            assertEquals("Sorry - unable to connect to cloud", dialogMessage());
            // An unreachable cloud leaves nobody signed in.
            assertEquals(null, SessionManager.getInstance().getSession());
        } finally {
            // A fresh server replaces the stopped one even when an assertion above fails.
            server = CloudServer.start();
        }
    }

    /** Fills in the registration form (the user name as it stands) and sends it. */
    private static void register(View form, String password, String email) throws InterruptedException {
        type(form, R.id.passwordText, password);
        type(form, R.id.confirmPasswordText, password);
        type(form, R.id.emailEditText, email);
        ((CheckBox) form.findViewById(R.id.termsCheckBox)).setChecked(true);
        click(form, R.id.registerButton);
    }

    private static boolean registered(View form) {
        // The form marks a finished registration by showing this view, whose body ends with the
        // new user name.
        return form.findViewById(R.id.reminderView).getVisibility() == View.VISIBLE;
    }

    @Test
    public void registerFromTheIntroUnderARequestedAnonymousNameAndStaySignedIn() throws Exception {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        click(intro.findViewById(R.id.closeButton), R.id.closeButton);
        click(intro.findViewById(android.R.id.content), R.id.registerButton);
        // The activity is started with the intent that the intro's register button launched.
        MySymptomsActivity main = Robolectric.buildActivity(MySymptomsActivity.class, shadowOf(intro).getNextStartedActivity()).setup().get();
        // The note on anonymous names comes first; its register button leads to the form.
        click(screen(main, AnonymousAccountFragment.class), R.id.registerButton);
        View form = screen(main, RegistrationFragment.class);
        click(form, R.id.requestNameButton);
        // The requested name is filled in later, so this waits for it.
        settle(() -> text(form, R.id.usernameText).length() > 0);
        String name = text(form, R.id.usernameText);
        // A requested name is not yet an account on the server; registering below creates it.
        assertTrue(!server.hasAccount(name));

        ((CheckBox) form.findViewById(R.id.keepCheckBox)).setChecked(true);
        register(form, "Secret12", "me@example.com");
        settle(() -> registered(form));
        assertTrue(server.passwordIs(name, "Secret12"));
        assertTrue(text(form, R.id.reminderTextBody).endsWith("Your username is: " + name));
        // Closing the confirmation is what signs the new user in and opens the diary.
        click(form, R.id.okButton);
        UserSettings user = SessionManager.getInstance().getSession();
        assertEquals(name, user.locale);
        // The email from the form is stored in this field of the account.
        assertEquals("me@example.com", user.region);
        assertTrue(user.dataOptedIn);
        assertTrue(main.findViewById(R.id.diaryList).isShown());
        // Kept signed in, the next start opens its diary.
        SessionManager.getInstance().clearSession();
        assertTrue(loginScreen().findViewById(R.id.diaryList).isShown());
    }

    @Test
    public void registerTheDiaryKeptWithoutAnAccountFromTheSettings() throws Exception {
        // The diary of a user who skipped the upgrade notice, kept under the name "Your".
        UserSettings local = new UserStore(DatabaseUpgrader.database, SessionManager.createSessionStore()).createUser("Your", null, null);
        EventType breakfast = (EventType) new EventTypeStore(DatabaseUpgrader.database).queryTypesByPosition("name=\"Breakfast\"").get(0);
        // One diary entry belongs to the local user, so the test can check that registration keeps
        // it.
        new IngestedEventStore(DatabaseUpgrader.database, SessionManager.createSessionStore()).insertInTransaction(new TrackedEvent(SessionManager.createSessionStore(), -1, new Date(), 0, false, null, new Date(), "toast", breakfast.recordId, local.id));
        MySymptomsActivity main = mainScreen();
        View settings = show(main, new SettingsFragment()).getView();
        clickText(settings, "Register for an account");
        click(screen(main, AnonymousAccountFragment.class), R.id.registerButton);
        View form = screen(main, RegistrationFragment.class);
        type(form, R.id.usernameText, "quietheron5");
        register(form, "Secret12", "me@example.com");
        settle(() -> registered(form));
        click(form, R.id.okButton);

        assertTrue(server.hasAccount("quietheron5"));
        UserSettings user = SessionManager.getInstance().getSession();
        // The registered account reuses the local user's id rather than making a new user, so the
        // existing entry stays with it.
        assertEquals(local.id, user.id);
        assertEquals("quietheron5", new UserStore(DatabaseUpgrader.database, SessionManager.createSessionStore()).getUser(local.id).locale);
        assertEquals(1, new IngestedEventStore(DatabaseUpgrader.database, SessionManager.createSessionStore()).queryActiveWhere("user_id=" + local.id).size());
    }

    @Test
    public void registrationRefusesABadFormATakenNameAndAnUnreachableCloud() throws Exception {
        server.createAccount("happyowl12", "Secret12");
        MySymptomsActivity main = loginScreen();
        // null asks for a registration form for a new account.
        main.showRegistration(null);
        settle();
        View form = screen(main, RegistrationFragment.class);
        type(form, R.id.usernameText, "happyowl12");
        type(form, R.id.passwordText, "Secret12");
        type(form, R.id.confirmPasswordText, "Secret13");
        type(form, R.id.emailEditText, "me@example.com");
        ((CheckBox) form.findViewById(R.id.termsCheckBox)).setChecked(true);
        click(form, R.id.registerButton);
        // Mismatched passwords are refused on the device before anything reaches the server.
        assertEquals("Please ensure your passwords are the same", dialogMessage());
        ((TextView) form.findViewById(R.id.passwordText)).setError(null);

        register(form, "Secret12", "me@example.com");
        // For a taken name the server offers the name with a digit appended.
        assertEquals("Sorry, this username has already been registered - please try another.\n\nhappyowl121 is available.\n\nWould you like to use it instead?", dialogMessage());
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // Accepting the offer puts the offered name into the form.
        assertEquals("happyowl121", text(form, R.id.usernameText));

        server.stop();
        try {
            register(form, "Secret12", "me@example.com");
            assertEquals("Sorry - something went wrong.\n\nPlease try again later.", dialogMessage());
            // Without the server the form does not reach its finished state.
            assertTrue(!registered(form));
        } finally {
            server = CloudServer.start();
        }
    }

    @Test
    public void aForgottenPasswordIsResetThroughTheEmailKeptOnThisDevice() throws Exception {
        new UserStore(DatabaseUpgrader.database, SessionManager.createSessionStore()).createUser("misty22", "Secret12", "misty@example.com");
        SessionManager.getInstance().clearSession();
        server.createAccount("misty22", "Secret12");
        View login = screen(loginScreen(), LoginFragment.class);
        // The name is typed in mixed case, yet the request sent below carries it in lower case.
        type(login, R.id.usernameAutocomplete, "Misty22");
        click(login, R.id.forgotPasswordButton);
        assertTrue(dialogMessage().startsWith("A password reset request has been sent."));
        settle(() -> server.resetRequests().size() > 0);
        assertEquals("misty22", server.resetRequests().get(0).getString("username"));
        // The email sent is the one stored with the local user, not one typed on the screen.
        assertEquals("misty@example.com", server.resetRequests().get(0).getString("email"));

        type(login, R.id.usernameAutocomplete, "nobody99");
        click(login, R.id.forgotPasswordButton);
        // A name with no local user gets no request, because there is no email to send it to.
        assertTrue(dialogMessage().startsWith("Sorry, no email address for this user stored on this device."));
    }

    @Test
    public void changePasswordFromTheSettings() throws Exception {
        UserSettings user = signedInCloudUser("silvercat3", "Secret12");
        MySymptomsActivity main = mainScreen();
        clickText(show(main, new SettingsFragment()).getView(), "Change Password");
        View form = screen(main, ChangePasswordFragment.class);
        type(form, R.id.currentPasswordText, "Secret13");
        type(form, R.id.passwordText, "Newpass1");
        type(form, R.id.confirmPasswordText, "Newpass1");
        click(form, R.id.changePasswordButton);
        // A wrong current password changes nothing.
        assertEquals("Incorrect password - please try again.", dialogMessage());

        type(form, R.id.currentPasswordText, "Secret12");
        click(form, R.id.changePasswordButton);
        assertEquals("Your password has been changed.", dialogMessage());
        assertTrue(server.passwordIs("silvercat3", "Newpass1"));
        assertEquals("Newpass1", new UserStore(DatabaseUpgrader.database, SessionManager.createSessionStore()).getUser(user.id).timeZone);
        // The new password reaches the server, the local user and the session's secondary token.
        assertEquals("Newpass1", SessionManager.getInstance().getSecondaryToken());
        // After the change the settings screen stays on top.
        assertTrue(screen(main, SettingsFragment.class).isShown());
    }

    @Test
    public void logOutFromTheSettings() throws Exception {
        signedInCloudUser("amberfox9", "Secret12");
        MySymptomsActivity main = mainScreen();
        clickText(show(main, new SettingsFragment()).getView(), "Logout");
        assertEquals(null, SessionManager.getInstance().getSession());
        // resetUserData saves -1 as the profile's user, so the next start shows the login screen
        // rather than a kept user's diary.
        assertEquals(-1L, ((Profile) new AppConfigDao(DatabaseUpgrader.database).query("").get(0)).revision);
        assertTrue(screen(main, LoginFragment.class).isShown());
        // The tab stacks are emptied, so the diary list no longer exists.
        assertEquals(null, main.findViewById(R.id.diaryList));
    }

    @Test
    public void deleteTheAccountFromTheSettings() throws Exception {
        UserSettings user = signedInCloudUser("coralowl8", "Secret12");
        MySymptomsActivity main = mainScreen();
        clickText(show(main, new SettingsFragment()).getView(), "Delete this account");
        assertTrue(dialogMessage().startsWith("Please be aware that deleting your account"));
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // The password dialog is found by the tag it was shown under.
        View dialog = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("password")).getView();
        assertEquals("coralowl8", text(dialog, R.id.username));
        type(dialog, R.id.passwordText, "Secret13");
        click(dialog, R.id.deleteButton);
        assertEquals("Incorrect password - please try again.", dialogMessage());
        // A password differing only in case is refused.
        type(dialog, R.id.passwordText, "secret12");
        click(dialog, R.id.deleteButton);
        assertEquals("Incorrect password - please try again.", dialogMessage());
        // Refused attempts leave the cloud account in place.
        assertTrue(server.hasAccount("coralowl8"));

        type(dialog, R.id.passwordText, "Secret12");
        click(dialog, R.id.deleteButton);
        assertTrue(dialogMessage().startsWith("Your account has now been deleted along with all of your data."));
        assertTrue(!server.hasAccount("coralowl8"));
        // The delete screen sent the request itself; the service was handed no second copy.
        assertTrue(WorkKeepingJobScheduler.work.stream().noneMatch(work -> work.hasExtra("server_message")));
        // Deleting also removes the local user and its reaction event types.
        assertEquals(null, new UserStore(DatabaseUpgrader.database, SessionManager.createSessionStore()).getUser(user.id));
        assertEquals(0, new ReactionEventTypeDao(DatabaseUpgrader.database, SessionManager.createSessionStore()).findWhere("user_id=" + user.id).size());
        // The account screens return once the account is gone.
        assertTrue(screen(main, LoginFragment.class).isShown());
    }
}
