/*
 * Delete-button handler for the account deletion dialog: it hides the keyboard opened for the
 * password field, then hands the typed text to checkPassword, which decides whether the server
 * request is made.
 */
package app.ui.dialogs;

import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.teldanex.mysymptoms.MySymptomsApplication;

class DeletePasswordConfirmListener implements View.OnClickListener {
    final DeleteAccountFragment fragment;
    final EditText passwordText;

    DeletePasswordConfirmListener(DeleteAccountFragment fragment, EditText passwordText) {
        this.fragment = fragment;
        this.passwordText = passwordText;
    }

    @Override
    public void onClick(View v) {

        // hide the keyboard
        InputMethodManager imm = (InputMethodManager) fragment.getActivity().getSystemService(
                MySymptomsApplication.INPUT_METHOD_SERVICE);

        imm.hideSoftInputFromWindow(passwordText.getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);

        // The text is passed on exactly as typed, with no trimming.
        fragment.checkPassword(passwordText.getText().toString());
    }
}
