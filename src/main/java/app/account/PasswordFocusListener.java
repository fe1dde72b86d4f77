/*
 * Shows a one-time password-rules dialog when a registration field gains focus. The fragment's
 * autoSubmit flag acts as the show-once switch: the dialog appears only while it is true.
 */
package app.account;

import android.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

class PasswordFocusListener implements android.view.View.OnFocusChangeListener {
    final RegistrationFragment fragment;

    PasswordFocusListener(RegistrationFragment registrationFragment) {
        this.fragment = registrationFragment;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (hasFocus && this.fragment.autoSubmit) {
            // Cleared before the dialog is built so that only the first focus shows it; if the
            // flag starts false, no dialog ever appears.
            this.fragment.autoSubmit = false;
            AlertDialog.Builder builder = new AlertDialog.Builder(this.fragment.getActivity());
            builder.setTitle("Password Strength");
            builder.setMessage("Passwords must be between 6-20 characters long and include each of the following: lowercase, uppercase, number.").setCancelable(false).setPositiveButton("OK", new CancelDialogListener(this));
            // The message view exists only after show(), so the left alignment has to be set after
            // this call.
            AlertDialog dialog = builder.show();
            ((TextView) dialog.findViewById(android.R.id.message)).setGravity(Gravity.LEFT);
            dialog.show();
        }
    }
}
