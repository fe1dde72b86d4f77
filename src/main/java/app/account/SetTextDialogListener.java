/*
 * Dialog listener that copies a given string into the registration fragment's username field when
 * the positive button is pressed.
 */
package app.account;

import android.content.DialogInterface;

class SetTextDialogListener implements android.content.DialogInterface.OnClickListener {
    final RegistrationFragment fragment;
    final String str;

    SetTextDialogListener(RegistrationFragment registrationFragment, String str) {
        this.fragment = registrationFragment;
        this.str = str;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // -1 is DialogInterface.BUTTON_POSITIVE; negative (-2) and neutral (-3) presses leave the
        // field unchanged.
        if (i == -1) {
            this.fragment.usernameField.setText(this.str);
        }
    }
}
