/*
 * Forwards the terms tap to RegistrationFragment.showTermsScreen, which stacks a TermsFragment
 * over the content area with a back-stack entry.
 */
package app.account;

import android.view.View;

class TermsListener implements View.OnClickListener {
    final RegistrationFragment fragment;

    TermsListener(RegistrationFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        this.fragment.showTermsScreen();
    }
}
