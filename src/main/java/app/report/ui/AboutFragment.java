package app.report.ui;

import android.os.Bundle;

/**
 * The About, Terms &amp; Privacy page from the app's assets, shown like the user guide pages.
 */
public class AboutFragment extends WebFragment2 {

    public AboutFragment() {
        // Capacity for the three entries below; arguments are kept by the framework, so a
        // recreated fragment shows the same page.
        Bundle bdl = new Bundle(3);
        bdl.putString("TITLE", "About");
        bdl.putString("URL", "file:///android_asset/About.htm");
        bdl.putBoolean("SHOW_PROGRESS", false);
        setArguments(bdl);
    }
}
