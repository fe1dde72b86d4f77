package analytics;

import android.util.Log;

/**
 * Stand-in for the usage analytics service: it only logs the screens shown while enabled, and
 * sends nothing.
 */
public class Analytics {
    private boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void trackScreen(String screenName) {
        if (enabled) {
            Log.i("Analytics", "screen " + screenName);
        }
    }
}
