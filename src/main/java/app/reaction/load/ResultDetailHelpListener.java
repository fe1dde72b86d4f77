package app.reaction.load;

import android.view.View;

import app.report.ui.WebFragment2;

import com.mhs.mysymptoms.R;
import com.teldanex.mysymptoms.MySymptomsActivity;

/**
 * Opens the user guide at its results section in the current tab, from the info button of
 * the onset histogram on the results detail.
 */
class ResultDetailHelpListener implements View.OnClickListener {
	final ResultDetailFragment fragment;

	ResultDetailHelpListener(ResultDetailFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		// Same guide page as the other two info buttons on the results detail.
		WebFragment2 info = WebFragment2.newInstance("User Guide", "file:///android_asset/UserGuide.htm#results", false);
		MySymptomsActivity activity = (MySymptomsActivity) fragment.getActivity();
		// Pushed into the current tab, so back returns to the results detail.
		activity.pushFragmentToCurrentTab(info, true, R.drawable.fade_in, -1);
	}
}
