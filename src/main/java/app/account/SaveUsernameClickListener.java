/*
 * Click listener that passes the press straight to the registration fragment's submitRegistration
 * and does no work of its own.
 */
package app.account;

import android.view.View;

class SaveUsernameClickListener implements android.view.View.OnClickListener {
    final RegistrationFragment fragment;

    SaveUsernameClickListener(RegistrationFragment registrationFragment) {
        this.fragment = registrationFragment;
    }

    @Override
    public void onClick(View view) {
        this.fragment.submitRegistration();
    }
}
