/*
 * Login screen that checks credentials against users stored on the device first and falls back to
 * a cloud login. LoginClickListener fills username and password, then calls saveUsername and
 * loginLocally; loginLocally opens the main screen on a local match or calls loginRemotely, whose
 * LoginTask reports back through onResponse to handleLoginResult. Both success paths store the
 * keep-logged-in choice as reminderMinute and write the user's id into the first Profile's
 * revision, which UsernameSuggestionClickListener later compares. onCreateView must run before any
 * login, since it loads profile and profileDao.
 */
package app.account;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.FragmentActivity;

import app.net.AccountCallback;
import app.net.ApiRequest;
import app.net.CloudSessionManager;
import app.net.HttpMethod;
import app.net.LoginTask;
import app.net.RequestType;
import app.net.ResetPasswordTask;
import app.db.DatabaseUpgrader;
import app.db.dao.AppConfigDao;
import app.db.dao.UserStore;
import app.model.BaseRecord;
import app.model.IngestedRef;
import app.model.Profile;
import app.model.UserSettings;
import app.diary.ScreenFragment;

import com.mhs.mysymptoms.R;
import com.teldanex.mysymptoms.MySymptomsActivity;
import com.teldanex.mysymptoms.MySymptomsApplication;
import com.teldanex.mysymptoms.SessionManager;

import java.util.ArrayList;

public class LoginFragment extends ScreenFragment implements AccountCallback {
	/**
	 * Read by this fragment and its listeners to find the password field, check boxes and progress
	 * bar.
	 */
	View rootView;
	public FragmentActivity activity;
	AutoCompleteTextView usernameField;
	private EditText urlField;
	/**
	 * Filled by LoginClickListener before loginLocally runs; loginRemotely and handleLoginResult
	 * reuse the same values.
	 */
	String username;
	String password;
	/**
	 * The first stored Profile row, loaded in onCreateView; both success paths write the signed-in
	 * user's id into its revision.
	 */
	private Profile profile = null;
	private AppConfigDao profileDao = null;

	/**
	 * Dialog with a single Close button whose listener does nothing, so pressing it only closes
	 * the dialog.
	 */
	private void showMessage(String msg) {
		NoOpDialogListener dialogClickListener = new NoOpDialogListener(this);
		new AlertDialog.Builder(activity).setMessage(msg).setPositiveButton("Close", dialogClickListener).show();
	}

	/**
	 * A stored user's timeZone field holds the password here, and a local match requires it to
	 * equal the typed password exactly. On a match, locale becomes the primary token and timeZone
	 * the secondary one. An unknown user, a missing stored password or any mismatch goes on to
	 * loginRemotely.
	 */
	final void loginLocally() {
		// Cleared first so that no earlier session remains while this attempt is running.
		SessionManager.getInstance().clearSession();
		CheckBox keepBox = (CheckBox) rootView.findViewById(R.id.keepCheckBox);
		UserStore store = new UserStore(DatabaseUpgrader.database, SessionManager.createSessionStore());
		UserSettings user = store.findByUsername(username);

		if (user != null && user.timeZone != null && user.timeZone.equals(password)) {
			SessionManager.getInstance().setSession(user);
			SessionManager.getInstance().setPrimaryToken(user.locale);
			SessionManager.getInstance().setSecondaryToken(user.timeZone);
			// Example: a ticked keep box saves 1, which UsernameSuggestionClickListener later
			// needs before it prefills the password.
			user.reminderMinute = keepBox.isChecked() ? 1 : 0;
			store.saveUser(user);
			profile.revision = user.id;
			profileDao.updateWithTransaction(profile);
			openMain();
		} else {
			loginRemotely();
		}
	}

	/**
	 * Written to the activity's private preferences (mode 0); onCreateView reads both keys back.
	 * The raw field text is stored, not the lowercased username.
	 */
	final void saveUsername() {
		CheckBox usernameBox = (CheckBox) rootView.findViewById(R.id.usernameCheckBox);
		SharedPreferences sp = activity.getPreferences(0);
		SharedPreferences.Editor spe = sp.edit();
		spe.putBoolean("usernameChecked", usernameBox.isChecked());
		spe.putString("username", usernameField.getText().toString());
		spe.commit();
	}

	/**
	 * Needs a typed username and a user stored on this device with a non-empty region, which is
	 * sent as the email; otherwise a message explains why nothing was sent. The request posts JSON
	 * to /private/account/<username>/resetpasswordrequest on the sync URL through
	 * ResetPasswordTask. The confirmation is shown as soon as the task starts, not after it
	 * finishes.
	 */
	final void resetPassword() {
		username = usernameField.getText().toString().toLowerCase();
		if (username == null || username.length() == 0) {
			showMessage("First enter your username and then try again.");
			return;
		}

		CloudSessionManager.getInstance().session = null;
		SessionManager.getInstance().setPrimaryToken(username);
		UserStore store = new UserStore(DatabaseUpgrader.database, SessionManager.createSessionStore());
		UserSettings user = store.findByUsername(username);
		if (user != null && user.region != null && user.region.length() != 0) {
			SessionManager.getInstance().setSecondaryToken(user.timeZone);
			IngestedRef subject = new IngestedRef();
			subject.subjectName = username;
			subject.category = user.timeZone;
			String json = "{ \"email\":\"" + user.region + "\" }";
			String path = "/" + usernameField.getText().toString() + "/resetpasswordrequest";
			ApiRequest request = new ApiRequest(RequestType.SYNCCLOUD_RESETPASSWORD, MySymptomsApplication.syncUrl,
					"/private/account" + path, HttpMethod.POST, null, true);
			request.body = json;
			new ResetPasswordTask(activity, null, subject).execute(new ApiRequest[] { request });
			showMessage(
					"A password reset request has been sent.\n\nYou will receive an email from us containing a link to reset your password.\n\nPlease click the link and follow the instructions.");
		} else {
			showMessage(
					"Sorry, no email address for this user stored on this device.\n\nPlease check the username and try again.");
		}
	}

	/**
	 * Tokens are set first because the task is built from SessionManager's tokens; the progress
	 * bar stays visible until handleLoginResult hides it.
	 */
	private void loginRemotely() {
		SessionManager.getInstance().setPrimaryToken(username);
		SessionManager.getInstance().setSecondaryToken(password);
		((ProgressBar) rootView.findViewById(R.id.progressBar)).setVisibility(View.VISIBLE);
		LoginTask task = new LoginTask(activity, MySymptomsApplication.syncUrl,
				SessionManager.getInstance().getSecondaryToken(), SessionManager.getInstance().getPrimaryToken(), this);
		task.execute(new Void[0]);
	}

	@Override
	public void onDestroyView() {
		// Shows the action bar again, which onCreate hid for this screen.
		MySymptomsActivity mainActivity = (MySymptomsActivity) getActivity();
		mainActivity.getSupportActionBar().show();
		super.onDestroyView();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (MySymptomsApplication.debugLogging) {
			((MySymptomsActivity) getActivity()).showMessageFragment((UserSettings) null);
		}
	}

	public void openMain() {
		((MySymptomsActivity) getActivity()).returnToMainScreen();
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setHasOptionsMenu(false);
		((MySymptomsActivity) getActivity()).getSupportActionBar().hide();
	}

	/**
	 * Only a Boolean true counts as success. An AuthException means the server rejected the
	 * credentials; anything else, including false or null, is reported as a connection failure.
	 */
	private void handleLoginResult(Object obj) {
		((ProgressBar) rootView.findViewById(R.id.progressBar)).setVisibility(View.INVISIBLE);
		boolean success = false;
		if (obj instanceof Boolean) {
			success = ((Boolean) obj).booleanValue();
		}
		UserStore store = new UserStore(DatabaseUpgrader.database, SessionManager.createSessionStore());
		if (success) {
			UserSettings user = store.findByUsername(username);
			if (user == null) {
				// A user known to the cloud but not to this device is created locally with the
				// typed password.
				user = store.createExistingUser(username, password, null);
				SessionManager.getInstance().setSession(user);
			} else {
				// Replaces the stored password so that the next local login matches the one the
				// cloud just accepted.
				user.timeZone = password;
				SessionManager.getInstance().saveSession(user);
			}
			user.reminderMinute = ((CheckBox) rootView.findViewById(R.id.keepCheckBox)).isChecked() ? 1 : 0;
			store.updateRecord((BaseRecord) user);
			profile.revision = SessionManager.getInstance().getSession().id;
			profileDao.updateWithTransaction(profile);
			// Opting in turns the global notifyEnabled flag on; nothing here turns it off.
			if (user.dataOptedIn) {
				MySymptomsApplication.notifyEnabled = true;
			}
			openMain();
		} else if (obj instanceof AuthException) {
			showMessage("Incorrect username or password");
		} else {
			showMessage("Sorry - unable to connect to cloud");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle) {
		rootView = inflater.inflate(R.layout.screen_login_light, viewGroup, false);
		profileDao = new AppConfigDao(DatabaseUpgrader.database);
		// Queried with an empty filter; only the first row returned is used.
		ArrayList<Profile> profiles = profileDao.query("");
		profile = null;
		if (profiles != null & profiles.size() > 0) {
			profile = (Profile) profiles.get(0);
		}
		SharedPreferences sp = activity.getPreferences(0);
		CheckBox usernameBox = (CheckBox) rootView.findViewById(R.id.usernameCheckBox);
		// Defaults to false, so on first use the box is unticked and the username field is empty.
		Boolean usernameChecked = Boolean.valueOf(sp.getBoolean("usernameChecked", false));
		usernameBox.setChecked(usernameChecked.booleanValue());
		urlField = (EditText) rootView.findViewById(R.id.urlEditText);
		// The URL field is always hidden; requests use MySymptomsApplication.syncUrl instead.
		urlField.setVisibility(View.GONE);
		usernameField = (AutoCompleteTextView) rootView.findViewById(R.id.usernameAutocomplete);
		if (usernameChecked.booleanValue()) {
			String usernameSaved = sp.getString("username", "");
			usernameField.setText(usernameSaved);
		}
		// Suggestions start after one typed character.
		usernameField.setThreshold(1);
		UserStore store = new UserStore(DatabaseUpgrader.database, SessionManager.createSessionStore());
		Cursor userCursor = store.queryUserCursor("");
		// Flag 2 registers a content observer. Typed text is re-queried through
		// UsernameFilterQueryProvider, and UsernameCursorConverter puts a picked row's username
		// into the field.
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(activity, android.R.layout.simple_list_item_1, userCursor,
				new String[] { "username" }, new int[] { android.R.id.text1 }, 2);
		usernameField.setAdapter(adapter);
		adapter.setFilterQueryProvider(new UsernameFilterQueryProvider(this));
		adapter.setCursorToStringConverter(new UsernameCursorConverter(this));
		CheckBox keepBox = (CheckBox) rootView.findViewById(R.id.keepCheckBox);
		EditText passwordField = (EditText) rootView.findViewById(R.id.passwordText);
		usernameField
				.setOnItemClickListener(new UsernameSuggestionClickListener(this, this.profile, usernameBox, keepBox,
						passwordField));
		((Button) rootView.findViewById(R.id.loginButton)).setOnClickListener(new LoginClickListener(this));
		((Button) rootView.findViewById(R.id.registerButton)).setOnClickListener(new OpenRegisterClickListener(this));
		((Button) rootView.findViewById(R.id.forgotPasswordButton))
				.setOnClickListener(new ForgotPasswordClickListener(this));
		((Button) rootView.findViewById(R.id.usernameClearButton)).setOnClickListener(new ClearUsernameClickListener(
				this));
		MySymptomsActivity mainActivity = (MySymptomsActivity) getActivity();
		return rootView;
	}

	@Override
	public void onResponse(Object resultObject) {
		handleLoginResult(resultObject);
	}
}
