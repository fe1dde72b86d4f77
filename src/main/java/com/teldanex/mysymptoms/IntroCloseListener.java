package com.teldanex.mysymptoms;

import android.view.View;

import app.intro.survey.InstallSurveyFragment;

class IntroCloseListener implements View.OnClickListener {
    final IntroActivity activity;

    IntroCloseListener(IntroActivity introActivity) {
        this.activity = introActivity;
    }

    @Override
    public void onClick(View view) {
        this.activity.showFragment(new InstallSurveyFragment());
    }
}
