/*
 * Login button handler: stores the trimmed, lowercased username and the trimmed password in the
 * fragment, hides the keyboard, saves the username preference, then starts the local-then-remote
 * login.
 */
package app.account;

import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.mhs.mysymptoms.R;

class LoginClickListener implements android.view.View.OnClickListener {
    final LoginFragment fragment;

    LoginClickListener(LoginFragment loginFragment) {
        this.fragment = loginFragment;
    }

    @Override
    public void onClick(View view) {
        EditText editText = (EditText) this.fragment.rootView.findViewById(R.id.passwordText);
        LoginFragment loginFragment = this.fragment;
        // Example: " Alice " becomes "alice" before the local lookup.
        loginFragment.username = loginFragment.usernameField.getText().toString().toLowerCase().trim();
        this.fragment.password = editText.getText().toString().trim();
        ((InputMethodManager) this.fragment.getActivity().getSystemService("input_method")).hideSoftInputFromWindow(editText.getWindowToken(), 2);
        this.fragment.saveUsername();
        this.fragment.loginLocally();
    }
}
