/*
 * Profile and settings screen with sharing, usage-data and sort switches, plus account rows and
 * actions when the user is logged into the cloud. onCreateView captures the stored email and sync
 * state, and buildSettingsList draws rows from the session settings. Switch changes and typed
 * email only update fields until Done, when the email is checked and saveSettings writes the
 * fields back into the session in two saves and may queue a sync. Button rows are dispatched by
 * their ids in selectIndex, which can change the password, log out, register or start account
 * deletion.
 */
package app.report.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;

import app.model.UserSettings;
import app.diary.ui.DialogAction;
import app.diary.ui.EventCallbacks;
import app.diary.ui.ItemPickListener;
import app.diary.ui.RowAdapter;
import app.diary.ScreenFragment;
import app.ui.dialogs.DeleteAccountFragment;
import app.net.AccountCallback;

import com.mhs.mysymptoms.R;
import com.teldanex.mysymptoms.MySymptomsActivity;
import com.teldanex.mysymptoms.MySymptomsApplication;
import com.teldanex.mysymptoms.SessionManager;
import com.teldanex.mysymptomsbase.rows.ConstantText;
import com.teldanex.mysymptomsbase.rows.LabelPair;
import com.teldanex.mysymptomsbase.rows.LimitHolder;
import com.teldanex.mysymptomsbase.rows.NamedToggle;
import com.teldanex.mysymptomsbase.rows.ScoreSnapshot;
import com.teldanex.mysymptomsbase.rows.SwitchRow;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsFragment extends ScreenFragment implements
		EventCallbacks, CompoundButton.OnCheckedChangeListener,
		AdapterView.OnItemSelectedListener, SeekBar.OnSeekBarChangeListener,
		ItemPickListener, AccountCallback {

	/**
	 * Whether event contents sort A to Z; read from and saved to the azDiarySort key of the user
	 * attribute JSON.
	 */
	boolean sortEventsAz = true;

	private ScrollView scrollView;
	/**
	 * Working copies of the switch states, loaded in buildSettingsList and written back only by
	 * saveSettings.
	 */
	private boolean askToShare;
	private boolean alwaysShare;
	private boolean shareUsageData;
	private boolean syncEnabled;
	/**
	 * Email being edited; starts from the settings' region and is replaced by onValue.
	 */
	private String email;
	/**
	 * Sync state when the screen opened, so saveSettings can tell that sync has just been turned
	 * off.
	 */
	private boolean syncWasEnabled;

	private boolean isValidEmail(String str) {
		// Null or empty input is rejected before the platform's email pattern is applied.
		if(TextUtils.isEmpty(str))
			return false;
		return Patterns.EMAIL_ADDRESS.matcher(str).matches();
	}

	// Show an error dialog.
	private void showError(String msg) {
		DialogInterface.OnClickListener listener = new EmptyDialogListener(this);
		new AlertDialog.Builder(getActivity()).setMessage(msg)
				.setPositiveButton("Close", listener).show();
	}

	private void saveSettings() {
		UserSettings settings = SessionManager.getInstance().getSession();
		
		// Logged in means locale is present and longer than 5 characters and timeZone is present;
		// this test matches buildSettingsList, so region is written only when the email row was
		// shown and validated.
		boolean loggedIntoTheCloud = (settings.locale != null) && (settings.locale.length()>5) && (settings.timeZone != null);
		
		if ((!MySymptomsApplication.syncRunning) && loggedIntoTheCloud) {
			settings.region = email;
		}

		// save the changes
		settings.alwaysAsk = this.askToShare;
		settings.alwaysShare = this.alwaysShare;
		settings.analyticsOptedIn = this.shareUsageData;
		((MySymptomsActivity) getActivity()).analytics.setEnabled(shareUsageData);
		settings.dataOptedIn = this.syncEnabled;
		SessionManager.getInstance().saveSession(settings);
		
		// A second pass reloads the session, stores the sort flag in the attribute JSON, stamps
		// lastModified with now and sets revision to 0 before saving again; if the JSON fails, the
		// first save still stands.
		try {
			JSONObject userAttribs = new JSONObject(SessionManager.getInstance().getSession().userAttribs);
			userAttribs.put("azDiarySort", sortEventsAz);
			UserSettings updated = SessionManager.getInstance().getSession();
			updated.userAttribs = userAttribs.toString();
			updated.lastModified = new Date();
			updated.revision = 0;
			SessionManager.getInstance().saveSession(updated);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// A sync is queued when sync is on, or when it was on at open and is now off, e.g. on to
		// off queues one while off to off does not.
		boolean isOffline = false;
		if(!settings.dataOptedIn && syncWasEnabled)
			isOffline = true;
		if (settings.dataOptedIn || isOffline) {
			MySymptomsApplication.getInstance().triggerSync(true); // queue sync
		}
	} // saveSettings

	final void showDeleteCancelled() {

		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
		dialogBuilder.setTitle("Delete Account - CANCELLED");
		dialogBuilder.setMessage("Good choice!")
				.setCancelable(false)
				.setNegativeButton("Close",
						new CancelDialogListener(this));

		final AlertDialog alert = dialogBuilder.show();
		TextView messageText = (TextView) alert
				.findViewById(android.R.id.message);
		// The message view is looked up after show(), since an AlertDialog's message view exists
		// only once the dialog is shown; the text is then left-aligned.
		messageText.setGravity(Gravity.LEFT);
		alert.show();
	}

	private void showDeleteWarning() {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
		dialogBuilder.setTitle("Delete Account - CAUTION!");
		dialogBuilder
				.setMessage(
						"Please be aware that deleting your account will result in all of your data being removed from our cloud database and from this device.\n\nThere will be no way to recover your data once this has been actioned.\n\nAre you sure that you want to delete your account?")
				.setCancelable(false)
				.setPositiveButton("Yes",
						new ConfirmListener(this))
				.setNegativeButton("No",
						new CancelAndRetryListener(this));

		final AlertDialog alert = dialogBuilder.show();
		TextView messageText = (TextView) alert
				.findViewById(android.R.id.message);
		messageText.setGravity(Gravity.LEFT);
		alert.show();
	}

	final void showPasswordDialog() {

		FragmentTransaction transaction = getFragmentManager().beginTransaction();

		DialogFragment dlg3 = new DeleteAccountFragment();
		// The deletion dialog cannot be dismissed by Back or an outside tap; it is shown under the
		// tag password.
		dlg3.setCancelable(false);
		dlg3.show(transaction, "password");

	} // showPasswordDialog

	private void buildSettingsList() {
		
		UserSettings settings = SessionManager.getInstance().getSession();
		int userType = -1;
		
		// If the attribute JSON fails, sortEventsAz keeps its current value and userType stays -1,
		// which hides the sync switch; parsed JSON without userType counts as 0.
		try {
			JSONObject userAttribs = new JSONObject(settings.userAttribs);
			if(userAttribs.has("azDiarySort"))
				sortEventsAz = userAttribs.getBoolean("azDiarySort");
			if(userAttribs.has("userType"))
				userType = userAttribs.getInt("userType");
			else
				userType = 0;
		} catch (JSONException e) {
		}
		
		ArrayList rows = new ArrayList();
		rows.add(new ConstantText("USER PROFILE"));

		boolean loggedIntoTheCloud = (settings.locale != null) && (settings.locale.length()>5) && (settings.timeZone != null);

		// Name and email rows appear only when logged in and no sync is running.
		if ((!MySymptomsApplication.syncRunning) && loggedIntoTheCloud) {
			rows.add(new NamedToggle("Name", settings.locale,
					false));
			rows.add(new LabelPair("Email", this.email));
		}

		this.askToShare = settings.alwaysAsk;
		// The trailing numbers 1 to 5 on the switches are the ids that onCheckedChanged matches.
		rows.add(new SwitchRow("Ask to share items",
				this.askToShare, this, 1));

		this.alwaysShare = settings.alwaysShare;
		rows.add(new SwitchRow("Always share items",
				this.alwaysShare, this, 2));

		this.shareUsageData = settings.analyticsOptedIn;
		rows.add(new SwitchRow("Share usage data",
				this.shareUsageData, this, 3));
		
		rows.add(new SwitchRow("A>Z sort event contents",
				sortEventsAz, this, 5));

		this.syncEnabled = settings.dataOptedIn;

		// While a sync runs, account rows are left out and only the LimitHolder row is added.
		if (!MySymptomsApplication.syncRunning) {
			boolean syncEnabled = settings.dataOptedIn;
			if(loggedIntoTheCloud) {
				// The sync switch also needs a started session and userType 0.
				if (MySymptomsApplication.sessionStarted && (userType == 0)) {
					rows.add(new SwitchRow(
							"Sync & cloud backup", syncEnabled, this, 4));
				}
				
				rows.add(new LimitHolder());
				
				// Button ids 1001 to 1004 are the cases in selectIndex; logged-out users only get
				// 1003, labelled for registering.
				rows.add(new ScoreSnapshot(1001, "Change Password", getResources()
						.getColor(R.color.button_grey), Color.WHITE));
				rows.add(new ScoreSnapshot(1002, "Logout", getResources().getColor(
						R.color.button_grey), Color.WHITE));
				rows.add(new ScoreSnapshot(1003, "Register another account", getResources().getColor(
						R.color.button_grey), Color.WHITE));
				rows.add(new ScoreSnapshot(1004, "Delete this account", getResources().getColor(
						R.color.button_red), Color.WHITE));
			} else {
				rows.add(new LimitHolder());
				rows.add(new ScoreSnapshot(1003, "Register for an account", getResources()
						.getColor(R.color.button_grey), Color.WHITE));
			}
		} else {
			rows.add(new LimitHolder());
		}

		TextView tv = new TextView(getActivity());
		tv.setHeight((int) (15.0f * getResources().getDisplayMetrics().density));
		tv.setOnClickListener(null);

		int[] disabledTypes = {5};

		RowAdapter adapter = new RowAdapter(getActivity(),
				this, rows, disabledTypes);

		LinearLayout layout = new LinearLayout(getActivity());
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		layout.setPadding(0, 10, 0, 10);
		
		scrollView.removeAllViews();
		scrollView.addView(layout);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);

		// Rows get no ids or click listeners here; this fragment is passed to the switches and the
		// adapter as their callback.
		for (int i = 0; i < adapter.getCount(); i++) {
			View viewRow = adapter.getView(i);
			if (i > 0) {
				params.addRule(RelativeLayout.BELOW, i - 1);
			}
			layout.addView(viewRow, params);
		}

		scrollView.invalidate();
	}

	@Override
	public void onResume() {
		super.onResume();

		((MySymptomsActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(
				true);
		((AppCompatActivity) getActivity())
				.getSupportActionBar().setTitle("User Profile");
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onCreate(Bundle iIcicle) {
		super.onCreate(iIcicle);
		setHasOptionsMenu(true);		
	}

	@Override
	public void onCheckedChanged(CompoundButton v, boolean isChecked) {
		// Only updates the working fields; nothing is saved until Done, and unknown ids are
		// ignored.
		switch (v.getId()) {

		case 1:
			this.askToShare = isChecked;
			break;
		case 2:
			this.alwaysShare = isChecked;
			break;
		case 3:
			this.shareUsageData = isChecked;
			break;
		case 4:
			this.syncEnabled = isChecked;
			break;
		case 5:
			sortEventsAz = isChecked;
			break;
		default:
			break;
		}
	} // onCheckedChanged

	@Override
	public void onItemSelected(AdapterView arg0, View arg1, int arg2, long arg3) {
		// do nothing
	}

	@Override
	public void onNothingSelected(AdapterView arg0) {
		// nothing
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		super.onCreateOptionsMenu(menu, inflater);
		menu.clear();
		inflater.inflate(R.menu.menu_settings, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		MySymptomsActivity act = (MySymptomsActivity) getActivity();

		if (item.getItemId() == R.id.done) {

			UserSettings settings = SessionManager.getInstance().getSession();
			boolean loggedIntoTheCloud = (settings.locale != null) && (settings.locale.length()>5) && (settings.timeZone != null);
			// Done is refused while the email is empty or not an address, when the email row
			// is shown.
			if((!MySymptomsApplication.syncRunning) && loggedIntoTheCloud && !isValidEmail(email)) {
				showError("Please enter a valid email address");
				return true;
			}
			
			saveSettings();
			act.hideKeyboardAndPop();
			return true;
		} else if (item.getItemId() == R.id.cancel) {
			// Cancel pops without saving, dropping switch and email edits.
			act.hideKeyboardAndPop();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {

	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

	}

	private View rootView;

	@Override
	public void updateField(String field, String value) {
	}

	@Override
	public void selectValue(String value) {

	}

	@Override
	public void selectIndex(int index) {
		// Button ids come from buildSettingsList; any other value does nothing.
		switch (index) {
		case 1001:
			((MySymptomsActivity)getActivity()).pushFragmentAnimated(new ChangePasswordFragment(), true);
			break;
		case 1002:
			// Logout sets the notify flag and leaves the reset to the activity.
			MySymptomsApplication.notifyEnabled = true;
			((MySymptomsActivity) getActivity()).resetUserData();
			break;
		case 1003:
			MySymptomsApplication.notifyEnabled = true;
			MySymptomsActivity activity = (MySymptomsActivity) getActivity();
			activity.hideKeyboardAndPop();
			UserSettings s = SessionManager.getInstance().getSession();
			// The session is passed only when locale equals You or Your ignoring case; otherwise
			// the message fragment gets null.
			if("You".equalsIgnoreCase(s.locale) || "Your".equalsIgnoreCase(s.locale))
				activity.showMessageFragment(s);
			else
				activity.showMessageFragment(null);
			break;
		case 1004:
			// Deletion starts with a warning dialog rather than acting at once.
			showDeleteWarning();
			break;
		}
	}

	@Override
	public boolean hasValue(String stringValue) {
		return false;
	}

	@Override
	public boolean isDuplicate(String value) {
		return false;
	}

	@Override
	public void selectBrand(String brand) {
	}

	@Override
	public void triggerAction(DialogAction iAction) {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.screen_scrollview, container,
				false);
		
		trackScreen("SettingsFragment");

		scrollView = (ScrollView) rootView
				.findViewById(R.id.scrollView);

		UserSettings settings = SessionManager.getInstance().getSession();

		// Captured once here, so a later save compares against the state at open.
		this.syncWasEnabled = settings.dataOptedIn;
		// Email is kept in region; onValue replaces the working copy as the user types.
		this.email = settings.region;
		buildSettingsList();

		return rootView;
	}

	@Override
	public void onValue(Object value, String value2) {
		
		// Every value report is taken as the email, whatever its source.
		this.email = value2;
	}

	@Override
	public void onResponse(Object value) {
		// Any response through the account callback requests a sync, whatever its value.
		MySymptomsApplication.getInstance().requestSync();
	}

}
