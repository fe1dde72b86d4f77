/*
 * Click handler that opens the results section of the bundled user guide in a web screen. The
 * screen is pushed onto the current tab with a fade-in, and the handler works from any fragment.
 */
package app.reaction.load;

import android.view.View;

import androidx.fragment.app.Fragment;

import app.report.ui.WebFragment2;

import com.mhs.mysymptoms.R;
import com.teldanex.mysymptoms.MySymptomsActivity;

class UserGuideButtonListener implements View.OnClickListener {
	final Fragment fragment;

	UserGuideButtonListener(Fragment parent) {
		fragment = parent;
	}

	@Override
	public void onClick(View arg0) {
		WebFragment2 info = WebFragment2.newInstance("User Guide",
				"file:///android_asset/UserGuide.htm#results",
				false);
		MySymptomsActivity activity = ((MySymptomsActivity) fragment.getActivity());

		activity.pushFragmentToCurrentTab(info, true,
				R.drawable.fade_in, -1);
	}
}
