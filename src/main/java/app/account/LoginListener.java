/*
 * Forwards the login tap to RegistrationFragment.goToLogin, which clears debugLogging and opens
 * the setup screen.
 */
package app.account;

import android.view.View;

class LoginListener implements View.OnClickListener {
    final RegistrationFragment fragment;

    LoginListener(RegistrationFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        this.fragment.goToLogin();
    }
}
