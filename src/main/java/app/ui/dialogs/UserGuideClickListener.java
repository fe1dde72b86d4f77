/*
 * When the info button is clicked, opens the bundled user guide page at its organizer section in a
 * web screen on the current tab, with a fade-in animation.
 */
package app.ui.dialogs;

import android.view.View;

import app.report.ui.WebFragment2;

import com.mhs.mysymptoms.R;
import com.teldanex.mysymptoms.MySymptomsActivity;

// GO TO USER GUIDE
class UserGuideClickListener implements View.OnClickListener {

	final OrganizerFragment owner;

	UserGuideClickListener(OrganizerFragment fragment) {
		this.owner = fragment;
	}

	@Override
	public void onClick(View view) {
		MySymptomsActivity activity = (MySymptomsActivity)owner.getActivity();
		
		activity.pushFragmentToCurrentTab(
				WebFragment2.newInstance("User Guide",
						"file:///android_asset/UserGuide.htm#organizer", 
						false), 
						true, 
						R.drawable.fade_in, 
						-1);
	}
}
