/*
 * Handles the register tap on the anonymous notice. It sets the application's debugLogging flag,
 * removes the notice in a committed transaction, then asks the host activity to open registration
 * with the notice's account.
 */
package app.account;

import android.view.View;

import androidx.fragment.app.FragmentTransaction;

import app.diary.ScreenFragment;

import com.teldanex.mysymptoms.MySymptomsActivity;
import com.teldanex.mysymptoms.MySymptomsApplication;

class AnonymousRegisterListener implements View.OnClickListener {
    final AnonymousAccountFragment fragment;
    final ScreenFragment screen;

    AnonymousRegisterListener(AnonymousAccountFragment fragment, ScreenFragment screenFragment) {
        this.fragment = fragment;
        this.screen = screenFragment;
    }

    @Override
    public void onClick(View v) {
        MySymptomsApplication.debugLogging = true;
        FragmentTransaction transaction = ((MySymptomsActivity) this.fragment.getActivity()).getSupportFragmentManager().beginTransaction();
        // commit only schedules the removal, so showRegistration below runs before the notice is
        // actually gone. Both constructor arguments are the same fragment when built by
        // AnonymousAccountFragment.
        transaction.remove(this.screen);
        transaction.commit();
        ((MySymptomsActivity) this.fragment.getActivity()).showRegistration(this.fragment.account);
    }
}
