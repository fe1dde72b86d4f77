/*
 * Cancel-button handler for the account deletion dialog: it hides the soft keyboard opened for the
 * password field, then dismisses the dialog without sending anything.
 */
package app.ui.dialogs;

import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.teldanex.mysymptoms.MySymptomsApplication;

class CancelDeleteAccountListener implements View.OnClickListener {
    final DeleteAccountFragment fragment;
    final EditText passwordText;

    CancelDeleteAccountListener(DeleteAccountFragment fragment, EditText passwordText) {
        this.fragment = fragment;
        this.passwordText = passwordText;
    }

    @Override
    public void onClick(View v) {

        // hide the keyboard
        InputMethodManager imm = (InputMethodManager) fragment.getActivity().getSystemService(
                MySymptomsApplication.INPUT_METHOD_SERVICE);

        // The password field's window token picks the window whose keyboard is hidden;
        // HIDE_NOT_ALWAYS leaves a force-shown keyboard open.
        imm.hideSoftInputFromWindow(passwordText.getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);

        fragment.dismiss();
    }
}
