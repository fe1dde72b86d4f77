/*
 * Handles the info button on the More screen by pushing a WebFragment2 for the bundled user guide
 * asset, at its more anchor, onto the current tab with the fade-in animation.
 */
package app.report.ui;

import android.view.View;

import com.mhs.mysymptoms.R;
import com.teldanex.mysymptoms.MySymptomsActivity;

class UserGuideListener implements View.OnClickListener {
    final MoreFragment moreFragment;

    UserGuideListener(MoreFragment moreFragment) {
        this.moreFragment = moreFragment;
    }

    @Override
    public void onClick(View v) {
        ((MySymptomsActivity) moreFragment.getActivity()).pushFragmentToCurrentTab(
                WebFragment2.newInstance("User Guide", "file:///android_asset/UserGuide.htm#more", false),
                true,
                R.drawable.fade_in,
                -1
        );
    }
}
