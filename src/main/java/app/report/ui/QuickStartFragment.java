package app.report.ui;

import android.os.Bundle;

/**
 * The quick start section of the user guide from the app's assets.
 */
public class QuickStartFragment extends WebFragment2 {

    public QuickStartFragment() {
        Bundle bdl = new Bundle(3);
        bdl.putString("TITLE", "Quick Start");
        // The part after # opens the user guide at its quick start anchor instead of the top.
        bdl.putString("URL", "file:///android_asset/UserGuide.htm#quickstart");
        bdl.putBoolean("SHOW_PROGRESS", false);
        setArguments(bdl);
    }
}
