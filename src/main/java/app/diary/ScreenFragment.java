package app.diary;

import androidx.fragment.app.Fragment;

import com.teldanex.mysymptoms.MySymptomsActivity;

/**
 * The base of the screens shown in the main activity's tabs.
 */
public class ScreenFragment extends Fragment {

    /**
     * Reports that the screen was shown to the activity's usage analytics.
     */
    public void trackScreen(String screenName) {
        // Skips tracking while detached, when getActivity is null, or when hosted by another
        // activity.
        if (getActivity() instanceof MySymptomsActivity) {
            ((MySymptomsActivity) getActivity()).analytics.trackScreen(screenName);
        }
    }
}
