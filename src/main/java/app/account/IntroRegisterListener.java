/*
 * Handles the intro register tap by setting the application's debugLogging flag to true, then
 * asking the intro activity to dismiss its panel. The flag value is the only difference from the
 * login path.
 */
package app.account;

import android.view.View;

import com.teldanex.mysymptoms.IntroActivity;
import com.teldanex.mysymptoms.MySymptomsApplication;

class IntroRegisterListener implements View.OnClickListener {
    final IntroAnonymousFragment fragment;

    IntroRegisterListener(IntroAnonymousFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        MySymptomsApplication.debugLogging = true;
        ((IntroActivity) this.fragment.getActivity()).dismissPanel();
    }
}
