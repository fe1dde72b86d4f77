/*
 * Forwards the Request tap to RegistrationFragment.requestUsername, which asks the server for a
 * name and fills it in when the reply arrives.
 */
package app.account;

import android.view.View;

class RequestUsernameListener implements View.OnClickListener {
    final RegistrationFragment fragment;

    RequestUsernameListener(RegistrationFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        this.fragment.requestUsername();
    }
}
