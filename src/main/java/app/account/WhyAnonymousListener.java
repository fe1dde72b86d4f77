/*
 * Forwards the "why" tap to RegistrationFragment.showWhyAnonymous, which shows the
 * anonymous-username explanation in a SmartDialogFragment.
 */
package app.account;

import android.view.View;

class WhyAnonymousListener implements View.OnClickListener {
    final RegistrationFragment fragment;

    WhyAnonymousListener(RegistrationFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        this.fragment.showWhyAnonymous();
    }
}
