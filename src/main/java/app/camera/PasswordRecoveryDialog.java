/*
 * Dialog that asks for an email address and stores it in the current session settings.
 * onCreateView wires the Done button to KeyboardDismissClickListener, which hides the keyboard and
 * calls submitEmail. submitEmail checks the text against the platform email pattern. A valid
 * address is written into the settings' region field, saved through SessionManager, and the dialog
 * closes. An invalid one leaves the dialog open with an error on the field. The dialog closes
 * itself whenever it is paused.
 */
package app.camera;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;

import com.mhs.mysymptoms.R;
import com.teldanex.mysymptoms.SessionManager;

import app.model.UserSettings;

public class PasswordRecoveryDialog extends DialogFragment {
    EditText emailField;

    private boolean isValidEmail(String email) {
        // An empty or null string fails before the pattern check.
        if (TextUtils.isEmpty(email))
            return false;
        else
            return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    final void submitEmail() {
        String email = this.emailField.getText().toString();

        if (!this.validateEmail())
            return;

        UserSettings settings = SessionManager.getInstance().getSession();
        // The address is stored in the region field as is.
        settings.region = email;
        SessionManager.getInstance().saveSession(settings);
        this.dismiss();
    }

    private boolean validateEmail() {
        String email = this.emailField.getText().toString();

        boolean valid = this.isValidEmail(email);
        if (valid) {
            return true;
        } else {
            if (!valid)
                this.emailField.setError("Please enter a valid email address");
            return false;
        }
    }

    public void onPause() {
        // Dismissing on pause means the dialog never stays open while the screen is in the
        // background.
        this.dismiss();
        super.onPause();
    }

    public void onStart() {
        super.onStart();
        Dialog e = this.getDialog();
        if (e != null) {
            // Stretches the dialog to the full screen width and sizes its height to its content.
            e.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        }

    }

    public void setArguments(Bundle args) {
        super.setArguments(args);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_email, container, false);
        this.getDialog().setTitle("Password Recovery");
        // Feature 1 is Window.FEATURE_NO_TITLE, and window features must be requested before the
        // dialog's content is set.
        this.getDialog().getWindow().requestFeature(1);
        this.emailField = (EditText) rootView.findViewById(R.id.emailEditText);
        Button doneButton = (Button) rootView.findViewById(R.id.doneButton);
        doneButton.setOnClickListener(new KeyboardDismissClickListener(this));
        return rootView;
    }

}
