/*
 * Shows a one-time notice about where the email address is kept when a registration field gains
 * focus. The fragment's autoSave flag is the show-once switch: the dialog appears only while it is
 * true, and it is cleared before showing, so later focus changes do nothing.
 */
package app.account;

import android.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

class EmailFocusListener implements android.view.View.OnFocusChangeListener {
    final RegistrationFragment fragment;

    EmailFocusListener(RegistrationFragment registrationFragment) {
        this.fragment = registrationFragment;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (hasFocus && this.fragment.autoSave) {
            // Cleared before building the dialog so repeated focus events on the same field cannot
            // stack several dialogs.
            this.fragment.autoSave = false;
            AlertDialog.Builder builder = new AlertDialog.Builder(this.fragment.getActivity());
            builder.setTitle("Email Address");
            builder.setMessage("Your email address is stored only on this device for password recovery - not in the cloud.\n\nPlease don't forget your username and password!").setCancelable(false).setPositiveButton("OK", new DismissDialogListener(this));
            // builder.show() already displays the dialog, and the message view only exists after
            // that, so the gravity change must come after it.
            AlertDialog dialog = builder.show();
            ((TextView) dialog.findViewById(android.R.id.message)).setGravity(Gravity.LEFT);
            dialog.show();
        }
    }
}
