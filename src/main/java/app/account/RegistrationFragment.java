/*
 * Runs the registration form and talks to the sync server. It validates username, password,
 * confirmation, email and terms consent, sends a register or username request, and on success
 * writes the account locally and logs the user in. onCreateView inflates the layout, compiles both
 * patterns and wires each button to a small listener class that calls back into this fragment.
 * Requests run through ResetPasswordTask, whose reply arrives in onResponse, and pendingRequest
 * routes that reply to the matching handler. The activity field is not set here, so the creator
 * must assign it before any dialog, preference or request method runs.
 */
package app.account;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.net.AccountCallback;
import app.net.ApiRequest;
import app.net.CloudSessionManager;
import app.net.HttpMethod;
import app.net.RequestType;
import app.net.ResetPasswordTask;
import app.db.DatabaseUpgrader;
import app.db.dao.AppConfigDao;
import app.db.dao.UserStore;
import app.diary.ScreenFragment;
import app.diary.SmartDialogFragment;
import app.model.Profile;
import app.model.UserSettings;

import com.mhs.mysymptoms.R;
import com.teldanex.mysymptoms.MySymptomsActivity;
import com.teldanex.mysymptoms.MySymptomsApplication;
import com.teldanex.mysymptoms.SessionManager;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationFragment extends ScreenFragment implements AccountCallback {
    /**
     * Used for dialogs, preferences, requests and the terms screen in place of getActivity(). It
     * is never assigned inside this class.
     */
    public FragmentActivity activity;
    EditText usernameField;
    /**
     * handleRegisterResponse points this at the first stored user when that user still has a
     * placeholder name. That user is then updated in place instead of a new one being created.
     */
    public UserSettings account = null;
    boolean autoSubmit = true;
    boolean autoSave = true;
    private View rootView;
    private Pattern usernamePattern;
    private Pattern passwordPattern;
    private Matcher matcher;
    private EditText passwordField, confirmPasswordField, emailField;
    private CheckBox keepSignedInBox, termsBox;
    private TextView statusView;
    /**
     * Set just before each request is sent and read in onResponse; while it is null, replies are
     * ignored. A second request sent before the first reply overwrites it, so the earlier reply is
     * routed by the newer type.
     */
    private RequestType pendingRequest = null;

    /**
     * Returns the SHA-256 digest of the UTF-8 password as 64 lowercase hex characters. This hex
     * string is what goes into the register request body.
     */
    private String hashPassword(String pwd) throws UnsupportedEncodingException, NoSuchAlgorithmException {

        MessageDigest md = MessageDigest.getInstance("SHA-256");
        md.update(pwd.getBytes("UTF-8"));
        byte[] digest = md.digest();

        StringBuffer hexString = new StringBuffer();
        for (int i = 0; i < digest.length; i++) {
            // Adding 0x100 forces three hex digits, and substring(1) drops the leading 1 so
            // leading zeros survive. For example, byte 0x0A gives 10+256=266, which becomes "10a"
            // and then "0a".
            hexString.append(Integer.toString((digest[i] & 0xff) + 0x100, 16).substring(1));
        }
        return hexString.toString();
    }

    /**
     * Null or empty input is rejected before the platform email pattern runs, and matches()
     * requires the whole string to fit that pattern.
     */
    private boolean isValidEmail(String target) {
        if (TextUtils.isEmpty(target)) {
            return false;
        } else {
            return android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    /**
     * Each call opens its own dialog, so one failed validation can stack up to five dialogs, one
     * for each failing check.
     */
    private void showError(String s) {
        DialogInterface.OnClickListener dialogClickListener = new DismissListener(this);
        new AlertDialog.Builder(activity).setMessage(s).setPositiveButton("Close", dialogClickListener).show();
    }

    /**
     * Called from the OK button. It only switches on the activity's progress indicator.
     */
    final void closeRegistration() {
        setProgressVisible(true);
    }

    /**
     * Saves the username checkbox state and the lowercased username to the activity's preferences.
     * Mode 0 is MODE_PRIVATE, and commit writes synchronously.
     */
    private void saveUsernamePrefs() {
        CheckBox check1 = (CheckBox) rootView.findViewById(R.id.usernameCheckBox);
        SharedPreferences prefs = activity.getPreferences(0);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean("usernameChecked", check1.isChecked());
        ed.putString("username", usernameField.getText().toString().toLowerCase());
        ed.commit();
    }

    /**
     * Returns without saving or sending anything when validation fails. Otherwise it stores the
     * username preferences, hashes the password and posts a JSON body with the lowercased username
     * and the hash to /public/register.
     */
    final void submitRegistration() {
        if (!validateForm()) {
            return;
        }
        saveUsernamePrefs();
        try {
            String hashedPassword = hashPassword(passwordField.getText().toString());
            String requestBody =
                    "{ \"username\":\"" + usernameField.getText().toString().toLowerCase() + "\", \"password\":\"" +
                            hashedPassword + "\" }";
            // Set before execute so that onResponse hands the reply to handleRegisterResponse.
            pendingRequest = RequestType.SYNCCLOUD_REGISTER;
            statusView.setText("Registering...");
            final ApiRequest apiRequest = new ApiRequest(RequestType.SYNCCLOUD_REGISTER, MySymptomsApplication.syncUrl, "/public/register", HttpMethod.POST, null, true);
            apiRequest.body = requestBody;
            // Reveals the status message area. Both response handlers make it invisible again
            // before doing anything else.
            rootView.findViewById(R.id.messageView).setVisibility(View.VISIBLE);
            new ResetPasswordTask(activity, this).execute(new ApiRequest[]{apiRequest});
        } catch (Exception e) {
            onResponse(e);
            e.printStackTrace();
        }
    }

    /**
     * Sends a GET to the same /public/register path, and handleUsernameResponse reads the reply as
     * a suggested name. Unlike submitRegistration, it skips validation and only prints exceptions.
     */
    final void requestUsername() {
        try {
            pendingRequest = RequestType.SYNCCLOUD_REQUESTNAME;
            statusView.setText("Requesting username...");
            final ApiRequest apiRequest =
                    new ApiRequest(RequestType.SYNCCLOUD_REQUESTNAME, MySymptomsApplication.syncUrl, "/public/register", HttpMethod.GET, null,
                            true);
            rootView.findViewById(R.id.messageView).setVisibility(View.VISIBLE);
            new ResetPasswordTask(activity, this).execute(new ApiRequest[]{apiRequest});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears debugLogging, as the intro login path does, before the host activity shows its setup
     * screen.
     */
    final void goToLogin() {
        MySymptomsApplication.debugLogging = false;
        ((MySymptomsActivity) activity).showSetupFragment();
    }

    /**
     * TermsFragment is added on top of android.R.id.content rather than replacing the form, so the
     * form stays underneath. The back-stack entry lets Back remove it.
     */
    final void showTermsScreen() {
        TermsFragment terms = new TermsFragment();
        terms.activity = activity;
        FragmentTransaction transaction = terms.activity.getSupportFragmentManager().beginTransaction();
        transaction.add(android.R.id.content, terms);
        transaction.addToBackStack((String) null);
        transaction.commit();
    }

    /**
     * Shows the same notice text as the anonymous screens, in a SmartDialogFragment with an empty
     * tag.
     */
    final void showWhyAnonymous() {
        FragmentManager ft = getFragmentManager();
        SmartDialogFragment dialog = new SmartDialogFragment();
        dialog.titleText = "Why Anonymous Accounts?";
        dialog.messageText = Html.fromHtml("Please <b><i>do not</b></i> use your real name for your account username - instead use an <b>anonymous</b> username to protect your privacy.<br /><br />For example: <font color=\"#E67856\"><i>blackcat5</i></font> or perhaps <font color=\"#E67856\"><i>greentea42</i></font><br /><br />This means that, in the unlikely event of our systems being hacked, your identity would be protected.<br /><br />Of course, like any cloud service, we take all reasonable security precautions to protect your data. But that's no guarantee!<br /><br />To help pick a username, simply request one by tapping <b><i>Request</b></i> on the registration page.<br /><br /><font color=\"#E67856\"><i><b>Please note that anonymous usernames are part of the terms and conditions for using mySymptoms.</i></b>");
        dialog.show(ft, "");
    }

    /**
     * Runs all five checks before reporting, so every failing field gets its own setError mark and
     * dialog. The terms checkbox has no text field to mark, so it only gets a dialog.
     */
    private boolean validateForm() {
        boolean result = true;

        // Lowercasing cannot change the result because the pattern accepts both cases. For
        // example, "blackcat5" passes with 9 allowed characters, "cat" is too short, and "black
        // cat5" fails on the space.
        matcher = usernamePattern.matcher(usernameField.getText().toString().toLowerCase());
        boolean b1 = matcher.matches();

        String s = passwordField.getText().toString();
        // The lookaheads need at least one digit, one lowercase and one uppercase letter anywhere,
        // and .{6,20} bounds the length. For example, "Tea42x" passes, while "tea42x" fails for
        // lack of an uppercase letter.
        matcher = passwordPattern.matcher(s);
        boolean b2 = matcher.matches();

        String s2 = confirmPasswordField.getText().toString();
        // An exact comparison, so the confirmation must match case and whitespace as well.
        boolean b3 = s.equals(s2);

        boolean b4 = isValidEmail(emailField.getText().toString());
        boolean b5 = termsBox.isChecked();

        if (b1 && b2 && b3 && b4 && b5) {
            result = true;
        } else {
            result = false;

            String errorText;

            if (!b1) {
                errorText = "Usernames must be between 6-20 characters long";
                usernameField.setError(errorText);
                showError(errorText);
            }

            if (!b2) {
                errorText =
                        "Passwords must be between 6-20 characters long and include each of the following: lowercase, uppercase, number";
                passwordField.setError(errorText);
                showError(errorText);
            }

            if (!b3) {
                errorText = "Please ensure your passwords are the same";
                confirmPasswordField.setError(errorText);
                showError(errorText);
            }

            if (!b4) {
                errorText = "Please enter a valid email address";
                emailField.setError(errorText);
                showError(errorText);
            }

            if (!b5) {
                errorText = "To use mySymptoms you must first agree to our terms and conditions";
                showError(errorText);
            }
        }

        return result;
    }

    public void setProgressVisible(boolean visible) {
        ((MySymptomsActivity) getActivity()).setProgressVisible(visible);
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.i("Registration", "onPause");
    }

    /**
     * Hides the action bar each time the screen returns to the foreground, not only when it is
     * first created.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.i("Registration", "resume");
        ((MySymptomsActivity) getActivity()).getSupportActionBar().hide();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    /**
     * Expects a wrapper holding http_statusCode and server_response, and a null reply gets a
     * generic error. On 200, the server_response name fills the username field, and a reply
     * without a name is ignored. Any other code shows a message followed by the status code.
     */
    private void handleUsernameResponse(JSONObject httpResponse) {
        int statusCode;
        String name;
        String responseText;
        rootView.findViewById(R.id.messageView).setVisibility(View.INVISIBLE);
        if (httpResponse == null) {
            showError("Sorry - something went wrong.\n\nPlease try again later.");
            return;
        }
        // -1 marks a reply with no readable status code. For such replies the message is read from
        // the top level of the wrapper instead of from server_response.
        statusCode = -1;
        try {
            statusCode = httpResponse.getInt("http_statusCode");
        } catch (JSONException e) {
        }
        if (statusCode == 200) {
            try {
                JSONObject jObj = httpResponse.getJSONObject("server_response");
                name = (String) jObj.get("name");
                usernameField.setText(name);
                return;
            } catch (JSONException e2) {
                return;
            }
        } else {
            responseText = "Sorry - something went wrong.\n\nPlease try again later.";
            if (statusCode != -1) {
                try {
                    responseText = (String) httpResponse.getJSONObject("server_response").get("message");
                } catch (JSONException e3) {
                }
            } else {
                try {
                    responseText = (String) httpResponse.get("message");
                } catch (JSONException e4) {
                }
            }
            // For example, a 500 reply with message "Busy" shows "Busy", a blank line, then
            // "Status code: 500".
            showError(responseText + "\n\nStatus code: " + statusCode);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.clear();
    }

    /**
     * Yes and No share one SetTextDialogListener built with the suggested name. It learns which
     * button was pressed through the which argument.
     */
    private void offerUsername(String message, String name) {
        DialogInterface.OnClickListener dialogClickListener = new SetTextDialogListener(this, name);
        new AlertDialog.Builder(activity).setMessage(message).setPositiveButton("Yes", dialogClickListener).setNegativeButton(
                "No", dialogClickListener).show();
    }

    /**
     * All fields and both patterns are assigned here, so validateForm and both response handlers
     * depend on the view having been created first.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.screen_registration_light, container, false);
        // Because matches() is used later, the whole input must consist of 6 to 20 letters, digits
        // or hyphens.
        usernamePattern = Pattern.compile("[A-Za-z0-9-]{6,20}");
        passwordPattern = Pattern.compile("((?=.*\\d)(?=.*[a-z])(?=.*[A-Z]).{6,20})");
        usernameField = (EditText) rootView.findViewById(R.id.usernameText);
        passwordField = (EditText) rootView.findViewById(R.id.passwordText);
        passwordField.setOnFocusChangeListener(new PasswordFocusListener(this));
        confirmPasswordField = (EditText) rootView.findViewById(R.id.confirmPasswordText);
        emailField = (EditText) rootView.findViewById(R.id.emailEditText);
        emailField.setOnFocusChangeListener(new EmailFocusListener(this));
        keepSignedInBox = (CheckBox) rootView.findViewById(R.id.keepCheckBox);
        termsBox = (CheckBox) rootView.findViewById(R.id.termsCheckBox);
        statusView = (TextView) rootView.findViewById(R.id.statusView);
        ((Button) rootView.findViewById(R.id.registerButton)).setOnClickListener(new SaveUsernameClickListener(this));
        ((Button) rootView.findViewById(R.id.whyButton)).setOnClickListener(new WhyAnonymousListener(this));
        ((Button) rootView.findViewById(R.id.requestNameButton)).setOnClickListener(new RequestUsernameListener(this));
        ((Button) rootView.findViewById(R.id.termsButton)).setOnClickListener(new TermsListener(this));
        ((Button) rootView.findViewById(R.id.loginButton)).setOnClickListener(new LoginListener(this));
        ((Button) rootView.findViewById(R.id.okButton)).setOnClickListener(new OkListener(this));
        return rootView;
    }

    /**
     * Branches on the status code: 200 stores the account and logs it in, 409 may offer a free
     * name, and anything else shows a server or generic error. responseText starts as the
     * duplicate-name message so the 409 branch can fall back to it.
     */
    private void handleRegisterResponse(JSONObject httpResponse) {
        String responseText = "Sorry, this username has already been registered - please try another.";
        rootView.findViewById(R.id.messageView).setVisibility(View.INVISIBLE);

        if (httpResponse == null) {
            showError("Sorry - something went wrong.\n\nPlease try again later.");
            return;
        }

        // -1 stands for "no status code in the reply" and sends the final branch to the generic
        // message.
        int statusCode = -1;

        try {
            statusCode = httpResponse.getInt("http_statusCode");
        } catch (JSONException e) {
        }

        if (statusCode == 200) {

            MySymptomsApplication.debugLogging = false;
            // Values are reread from the form. The username is lowercased exactly as in the
            // request, while the password is the typed text rather than the hash that was sent.
            String username = usernameField.getText().toString().toLowerCase();
            String password = passwordField.getText().toString();
            String email = emailField.getText().toString();

            //Check for existing account
            UserStore userStore = new UserStore(DatabaseUpgrader.database, SessionManager.createSessionStore());
            // Only the first stored user is considered for reuse. An empty list leaves
            // firstAccount null, so a new user is created.
            ArrayList<UserSettings> accounts = userStore.getAllUsers();
            UserSettings firstAccount = null;

            if (accounts.size() > 0) {
                firstAccount = accounts.get(0);
            }

            // account is public and may hold an earlier value, so it is cleared here and only a
            // placeholder found during this call gets reused.
            account = null;

            if (firstAccount != null) {
                String currentUsername = firstAccount.locale;
                // Only a locale of "You" or "Your", ignoring case, qualifies. Any other value
                // leaves account null.
                if (currentUsername != null && (currentUsername.equalsIgnoreCase("You") ||
                        firstAccount.locale.equalsIgnoreCase("Your"))) {
                    account = firstAccount; //Use anon account for registration
                }
            }

            UserSettings registeredAccount = account;
            if (registeredAccount != null) {
                // On the reused user, the username, password and email go into locale, timeZone
                // and region respectively.
                registeredAccount.locale = username;
                registeredAccount.timeZone = password;
                registeredAccount.region = email;
            } else {
                //Create new account
                registeredAccount = userStore.createUser(username, password, email);
            }

            // Applied to both reused and new users before the single save. reminderMinute records
            // keep-signed-in as 1 or 0, and dataOptedIn is set true.
            registeredAccount.reminderMinute = keepSignedInBox.isChecked() ? 1 : 0;
            registeredAccount.dataOptedIn = true;
            userStore.saveUser(registeredAccount);

            final AppConfigDao configDao = new AppConfigDao(DatabaseUpgrader.database);

            // Only the first profile from the empty-string query is touched: its revision becomes
            // the account id. The step is skipped when no profile exists.
            ArrayList<Profile> profiles = configDao.query("");
            Profile profile = null;

            if (null != profiles & profiles.size() > 0) {
                profile = profiles.get(0);
            }

            if (profile != null) {
                profile.revision = registeredAccount.id;
                configDao.updateWithTransaction(profile);
            }

            //Log user in automatically
            SessionManager.getInstance().setSession(registeredAccount);
            // The session holds the account, with the username and typed password as the two
            // tokens. The cloud session is reset to null.
            SessionManager.getInstance().setPrimaryToken(username);
            SessionManager.getInstance().setSecondaryToken(password);
            CloudSessionManager.getInstance().session = null;

            // The reminder panel appears on this same fragment; no other screen is opened.
            rootView.findViewById(R.id.reminderView).setVisibility(View.VISIBLE);
            final TextView reminderTextView = (TextView) rootView.findViewById(R.id.reminderTextBody);
            // Taken from the saved account rather than from the form.
            final String userNameString = registeredAccount.locale;

            String s1 = "Since mySymptoms uses anonymous accounts, we only store your email address on this " +
                    "device for password reset purposes.\n" +
                    "\n" +
                    "If you re-install mySymptoms or move devices, you will need your username and " +
                    "password.\n" +
                    "\n" +
                    "Please ensure you record your username and password somewhere safe (like a " +
                    "password manager) as we cannot reset your password with only your email " +
                    "address.\n" +
                    "\n" +
                    "Your account details can always be found in: More > User Settings\n" +
                    "\n" +
                    "Your username is: " + userNameString;

            // Bold the "record your credentials" paragraph and the username
            SpannableString str = new SpannableString(s1);
            // The offsets are fixed character positions in s1, so editing the text before or
            // inside the bold ranges shifts what gets bolded. The second span starts at 209+242,
            // which is 451, and runs for the username's length.
            str.setSpan(new StyleSpan(Typeface.BOLD), 209, 209 + 157, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            str.setSpan(new StyleSpan(Typeface.BOLD), 209+242, 451 + userNameString.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            reminderTextView.setText(str);

        } else if (statusCode == 409) {
            // The 409 message is either the literal "Username already exists", which leads to the
            // plain duplicate error, or a name to offer in a Yes/No dialog. A missing message also
            // ends in the plain error.
            try {
                JSONObject jObj = httpResponse.getJSONObject("server_response");
                String nextAvailableUsername = (String) jObj.get("message");

                if (!nextAvailableUsername.equalsIgnoreCase("Username already exists")) {
                    responseText = "Sorry, this username has already been registered - please try another." +
                            "\n\n" +
                            nextAvailableUsername + " is available.\n\nWould you like to use it instead?";
                    offerUsername(responseText, nextAvailableUsername);
                    return;
                }
            } catch (JSONException e2) {
            }
            showError(responseText);
        } else {
            // For other codes, the server message is used when a status code was read, and the
            // generic text otherwise. Unlike handleUsernameResponse, no status code is appended.
            responseText = "Sorry - something went wrong.\n\nPlease try again later.";

            if (statusCode != -1) {
                try {
                    JSONObject jObj = httpResponse.getJSONObject("server_response");
                    responseText = (String) jObj.get("message");
                } catch (JSONException e3) {
                    responseText = "Sorry - something went wrong.\n\nPlease try again later.";
                }
            }
            showError(responseText);
        }
    }

    @Override
    public void onResponse(Object response) {
        // pendingRequest is not cleared after dispatch, so a later reply is still routed by the
        // last request type. The cast expects the task to deliver a JSONObject or null.
        if (pendingRequest != null) {
            if (pendingRequest == RequestType.SYNCCLOUD_REQUESTNAME) {
                handleUsernameResponse((JSONObject) response);
            } else if (pendingRequest == RequestType.SYNCCLOUD_REGISTER) {
                handleRegisterResponse((JSONObject) response);
            }
        }
    }
}
