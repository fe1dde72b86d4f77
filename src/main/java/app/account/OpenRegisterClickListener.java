/*
 * Register button handler on the login screen: asks the main activity to show its message fragment
 * with no user, the same call LoginFragment.onResume makes when debug logging is on.
 */
package app.account;

import android.view.View;

import app.model.UserSettings;

import com.teldanex.mysymptoms.MySymptomsActivity;

class OpenRegisterClickListener implements android.view.View.OnClickListener {
    final LoginFragment fragment;

    OpenRegisterClickListener(LoginFragment loginFragment) {
        this.fragment = loginFragment;
    }

    @Override
    public void onClick(View view) {
        ((MySymptomsActivity) this.fragment.getActivity()).showMessageFragment((UserSettings) null);
    }
}
