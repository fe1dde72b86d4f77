/*
 * Handles the intro login tap by clearing the application's debugLogging flag and asking the intro
 * activity to dismiss its panel. The flag value is the only difference from IntroRegisterListener.
 */
package app.account;

import android.view.View;

import com.teldanex.mysymptoms.IntroActivity;
import com.teldanex.mysymptoms.MySymptomsApplication;

class IntroLoginListener implements View.OnClickListener {
    final IntroAnonymousFragment fragment;

    IntroLoginListener(IntroAnonymousFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        MySymptomsApplication.debugLogging = false;
        ((IntroActivity) this.fragment.getActivity()).dismissPanel();
    }
}
