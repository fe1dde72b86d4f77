/*
 * Splash screen that starts a DataLoadTask on each resume, with itself as the BooleanListener;
 * when the task reports a value, it posts SplashNavigator 250 ms later whatever that value is.
 */
package com.teldanex.mysymptoms;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

import app.account.DataLoadTask;
import app.reaction.load.BooleanListener;

import com.mhs.mysymptoms.R;

public class SplashActivity extends Activity implements BooleanListener {
    @Override
    public void onValueChanged(boolean value) {
        // The Handler is created on the thread that delivers the callback, and the 250 ms delay
        // keeps the splash visible briefly before navigating.
        new Handler().postDelayed(new SplashNavigator(this), 250L);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.screen_splash);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so returning to this screen starts another load.
        new DataLoadTask(this).execute(new Void[0]);
    }
}
