package com.teldanex.mysymptoms;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import licensing.LicenceServer;

import com.mhs.mysymptoms.R;

/**
 * The store build's licence check: asks the licence server whether this copy is licensed and
 * shows the answer; a licensed copy goes on to the intro or the main screen, an unlicensed one
 * stops here.
 */
public class LicenseCheckActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_license);
        setProgressBarIndeterminateVisibility(true);
        // The licence server is asked off the main thread; results come back through
        // runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean licensed = LicenceServer.check(getPackageName(), MySymptomsApplication.getInstance().assembleSegments());
                // Posted before the text runnable, so the progress is hidden before the answer
                // appears.
                runOnUiThread(new HideProgressRunnable(LicenseCheckActivity.this));
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((TextView) findViewById(R.id.licenseText)).setText(licensed ? "Licensed" : "This copy of mySymptoms is not licensed.\n\nPlease install it from the store.");
                        if (licensed) {
                            // On as the splash goes without the check: the intro until completed once.
                            startActivity(new Intent(LicenseCheckActivity.this, MySymptomsApplication.getInstance().loadSettings().acceptedTerms ? MySymptomsActivity.class : IntroActivity.class));
                            // Finished so that back does not return to the check; an unlicensed
                            // copy stays on this screen.
                            finish();
                        }
                    }
                });
            }
        }).start();
    }
}
