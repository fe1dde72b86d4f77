/*
 * Forwards the OK tap to RegistrationFragment.closeRegistration, which only turns on the
 * activity's progress indicator.
 */
package app.account;

import android.view.View;

class OkListener implements View.OnClickListener {
    final RegistrationFragment fragment;

    OkListener(RegistrationFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        this.fragment.closeRegistration();
    }
}
