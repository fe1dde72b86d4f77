package app.camera;

import androidx.fragment.app.Fragment;

/**
 * The diary page: the selected day's entries.
 */
public class DiaryPageFragment extends Fragment {
}
