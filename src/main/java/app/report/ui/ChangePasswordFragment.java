/*
 * The change button calls changePassword, which checks the three fields in order. It stops at the
 * first failure and shows a message; otherwise it sends a PUT with the hashed new password through
 * ResetPasswordTask while a spinner shows. onResponse hides the spinner and, only on HTTP status
 * 200, saves the new password into the session user and the secondary token.
 */
package app.report.ui;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import app.diary.ScreenFragment;
import app.model.UserSettings;
import app.net.AccountCallback;
import app.net.ApiRequest;
import app.net.HttpMethod;
import app.net.RequestType;
import app.net.ResetPasswordTask;

import com.mhs.mysymptoms.R;
import com.teldanex.mysymptoms.MySymptomsActivity;
import com.teldanex.mysymptoms.MySymptomsApplication;
import com.teldanex.mysymptoms.SessionManager;

import java.security.MessageDigest;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Changes the password of the signed-in cloud account: the current password is checked against
 * the session, the new one must follow the registration rules, the cloud stores its SHA-256 hash
 * (PUT /private/account, signed with the current password) and, once the cloud accepts it, the
 * user row and the session take the new password.
 */
public class ChangePasswordFragment extends ScreenFragment implements AccountCallback {
    private View rootView;
    private EditText currentPasswordField;
    private EditText newPasswordField;
    private EditText confirmPasswordField;
    /**
     * Set just before the request is sent and read in onResponse, which copies it into the session
     * only after a 200 reply; a refused change leaves the session on the old password.
     */
    private String newPassword;

    private void showMessage(String msg) {
        new AlertDialog.Builder(getActivity()).setMessage(msg).setPositiveButton("Close", new NoOpClickListener(this)).show();
    }

    /**
     * Returns the SHA-256 digest of the UTF-8 bytes as lowercase hex, so the 32 bytes give 64
     * characters.
     */
    private String hashPassword(String pwd) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        md.update(pwd.getBytes("UTF-8"));
        byte[] digest = md.digest();

        StringBuffer hexString = new StringBuffer();
        for (int i = 0; i < digest.length; i++) {
            // Adding 0x100 puts each byte in 256 to 511, which is always three hex digits, and
            // substring(1) drops the leading 1 to leave a zero-padded pair: byte 0x0a gives
            // 10+256=266, then "10a", then "0a".
            hexString.append(Integer.toString((digest[i] & 0xff) + 0x100, 16).substring(1));
        }
        return hexString.toString();
    }

    final void changePassword() {
        UserSettings user = SessionManager.getInstance().getSession();
        String current = currentPasswordField.getText().toString();
        String password = newPasswordField.getText().toString();

        // The entered current password must equal the session user's timeZone exactly; a null
        // there rejects every entry.
        if (user.timeZone == null || !user.timeZone.equals(current)) {
            showMessage("Incorrect password - please try again.");
            return;
        }
        // The lookaheads require at least one digit, one lowercase and one uppercase letter, and
        // matches() applies the 6 to 20 length to the whole string: "abc123" fails for want of an
        // uppercase letter, "Abc123" passes, and any 21-character password fails.
        if (!Pattern.compile("((?=.*\\d)(?=.*[a-z])(?=.*[A-Z]).{6,20})").matcher(password).matches()) {
            showMessage("Passwords must be between 6-20 characters long and include each of the following: lowercase, uppercase, number");
            return;
        }
        if (!password.equals(confirmPasswordField.getText().toString())) {
            showMessage("Please ensure your passwords are the same");
            return;
        }

        // If hashPassword, the JSON put or the request construction throws, no request is sent,
        // the spinner stays hidden and newPassword keeps its earlier value.
        try {
            JSONObject body = new JSONObject();
            body.put("password", hashPassword(password));
            ApiRequest request = new ApiRequest(RequestType.SYNCCLOUD_CHANGEPASSWORD, MySymptomsApplication.syncUrl,
                    "/private/account", HttpMethod.PUT, body.toString(), true);
            newPassword = password;
            rootView.findViewById(R.id.spinner).setVisibility(View.VISIBLE);
            new ResetPasswordTask(getActivity(), this).execute(request);
        } catch (Exception e) {
            e.printStackTrace();
            showMessage("Sorry - something went wrong.\n\nPlease try again later.");
        }
    }

    @Override
    public void onResponse(Object response) {
        if (getActivity() == null) {
            return;
        }
        rootView.findViewById(R.id.spinner).setVisibility(View.INVISIBLE);

        // Stays -1 when there is no response or no http_statusCode key, because the JSONException
        // is swallowed; a reply without that key is then reported with status code -1.
        int statusCode = -1;
        try {
            if (response != null) {
                statusCode = ((JSONObject) response).getInt("http_statusCode");
            }
        } catch (JSONException e) {
        }

        // Only on 200 does the local copy change: the session user is saved with the new password
        // and the secondary token is replaced, and then the keyboard is hidden and the screen
        // popped.
        if (statusCode == 200) {
            UserSettings user = SessionManager.getInstance().getSession();
            user.timeZone = newPassword;
            SessionManager.getInstance().saveSession(user);
            SessionManager.getInstance().setSecondaryToken(newPassword);
            showMessage("Your password has been changed.");
            ((MySymptomsActivity) getActivity()).hideKeyboardAndPop();
        } else if (response == null) {
            showMessage("Sorry - unable to connect to cloud");
        } else {
            showMessage("Sorry - something went wrong.\n\nPlease try again later.\n\nStatus code: " + statusCode);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Change Password");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.screen_change_password, container, false);
        trackScreen("ChangePasswordFragment");
        currentPasswordField = (EditText) rootView.findViewById(R.id.currentPasswordText);
        newPasswordField = (EditText) rootView.findViewById(R.id.passwordText);
        confirmPasswordField = (EditText) rootView.findViewById(R.id.confirmPasswordText);
        ((Button) rootView.findViewById(R.id.changePasswordButton)).setOnClickListener(new ChangePasswordClickListener(this));
        return rootView;
    }
}
