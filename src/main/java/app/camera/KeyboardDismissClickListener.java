/*
 * Done button handler for the password recovery dialog. It hides the soft keyboard using the email
 * field's window token, then hands off to submitEmail, which validates the address and may dismiss
 * the dialog.
 */
package app.camera;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

class KeyboardDismissClickListener implements View.OnClickListener {
    private final PasswordRecoveryDialog host;

    KeyboardDismissClickListener(PasswordRecoveryDialog host) {
        this.host = host;
    }

    @Override
    public void onClick(View v) {
        InputMethodManager imm = (InputMethodManager) host.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(host.emailField.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        host.submitEmail();
    }
}
