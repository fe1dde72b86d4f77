/*
 * Close-button handler that opens IntroAnonymousFragment as an overlay through
 * IntroActivity.showFragment instead of closing the intro directly.
 */
package com.teldanex.mysymptoms;

import android.view.View;

import app.account.IntroAnonymousFragment;

class IntroCloseListener implements View.OnClickListener {
    final IntroActivity activity;

    IntroCloseListener(IntroActivity introActivity) {
        this.activity = introActivity;
    }

    @Override
    public void onClick(View view) {
        this.activity.showFragment(new IntroAnonymousFragment());
    }
}
